/*
 * Stand-in for the Google Play Games room configuration builder.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class f {
	final h roomListener;
	c messageListener;
	i statusListener;
	Bundle autoMatchCriteria;
	final ArrayList<String> invitees = new ArrayList<String>();
	String invitationId;

	f(h roomListener) {
		this.roomListener = roomListener;
	}

	public f a(c listener) {
		messageListener = listener;
		return this;
	}

	public f a(i listener) {
		statusListener = listener;
		return this;
	}

	public f a(Bundle criteria) {
		autoMatchCriteria = criteria;
		return this;
	}

	/** Player ids to invite. */
	public f a(ArrayList<String> players) {
		invitees.addAll(players);
		return this;
	}

	/** The invitation to accept. */
	public f a(String id) {
		invitationId = id;
		return this;
	}

	public d a() {
		return new d(this);
	}
}
