/*
 * Stand-in for the Google Play Games room configuration: one player's listeners for a room, and
 * whom to invite, the auto-match criteria or the invitation to accept.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class d {
	public final h roomListener;
	public final c messageListener;
	public final i statusListener;
	public final Bundle autoMatchCriteria;
	public final ArrayList<String> invitees;
	public final String invitationId;

	d(f builder) {
		roomListener = builder.roomListener;
		messageListener = builder.messageListener;
		statusListener = builder.statusListener;
		autoMatchCriteria = builder.autoMatchCriteria;
		invitees = builder.invitees;
		invitationId = builder.invitationId;
	}

	public static f a(h listener) {
		return new f(listener);
	}

	/** Auto-match criteria: how many other players, at least and at most. The mask is not used. */
	public static Bundle a(int min, int max, long mask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", min);
		criteria.putInt("max_automatch_players", max);
		return criteria;
	}
}
