/*
 * Stand-in for the Google Play Games sign-in helper: one games client, so one player, per helper;
 * the sign-in state is one for the whole process and sign-in always succeeds. Its listener hears
 * the results on the main looper.
 */
package com.google.b.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;

public class a {
	private final Activity activity;
	private final GamesClient client = new GamesClient();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private b listener;

	public a(Activity activity) {
		this.activity = activity;
	}

	/** Set-up: the listener hears sign-in results. The clients mask is not used. */
	public void a(b listener, int clients) {
		this.listener = listener;
	}

	/** On start: tells the listener b() when signed in, a() when not. */
	public void a(Activity activity) {
		post(client.b());
	}

	/** On stop: nothing is held open. */
	public void d() {
	}

	/** Activity results: no sign-in screens are started, so none are handled. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	public boolean c() {
		return client.b();
	}

	public GamesClient b() {
		return client;
	}

	/** User-started sign-in: signs in and tells the listener b(). */
	public void h() {
		client.connect();
		post(true);
	}

	public void f() {
		client.disconnect();
	}

	/** The id of an open invitation to this player, each handed over once; else null. */
	public String e() {
		return client.takeInvitation();
	}

	public void a(String message) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private void post(final boolean signedIn) {
		final b l = listener;
		mainHandler.post(new Runnable() {
			public void run() {
				if (signedIn)
					l.b();
				else
					l.a();
			}
		});
	}
}
