/*
 * Stand-in for the Google Analytics activity tracker: activity starts and stops are logged,
 * nothing is sent.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class n {
	private static final n instance = new n();
	private static final bm tracker = new bm();

	public static n a() {
		return instance;
	}

	/** The tracker of the process. */
	public static bm b() {
		return tracker;
	}

	public void a(Context context) {
		Log.i("Analytics", "context " + context.getPackageName());
	}

	/** Activity start. */
	public void a(Activity activity) {
		Log.i("Analytics", "start " + activity.getClass().getSimpleName());
	}

	/** Activity stop. */
	public void b(Activity activity) {
		Log.i("Analytics", "stop " + activity.getClass().getSimpleName());
	}
}
