/*
 * Stand-in for the AdMob banner: a plain placeholder showing the word "Ad". Loading makes it ready
 * at once and tells the listener, on the main looper.
 */
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener listener;
	private boolean ready = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		ready = true;
		final AdListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					l.onReceiveAd(AdView.this);
				}
			});
		}
	}

	public boolean isReady() {
		return ready;
	}

	/** Loading ends at once, so there is nothing to stop. */
	public void stopLoading() {
	}
}
