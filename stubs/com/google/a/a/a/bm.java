/*
 * Stand-in for the Google Analytics tracker: events and custom dimensions are logged, nothing is
 * sent.
 */
package com.google.a.a.a;

import android.util.Log;

public class bm {
	/** An event. */
	public void a(String category, String action, String label, Long value) {
		Log.i("Analytics", "event " + category + " " + action + " " + label + " " + value);
	}

	/** A custom dimension. */
	public void a(int index, String value) {
		Log.i("Analytics", "dimension " + index + " " + value);
	}
}
