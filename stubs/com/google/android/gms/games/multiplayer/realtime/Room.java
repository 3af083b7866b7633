/*
 * Stand-in for a Google Play Games real-time room, as it was when handed out.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
	private final String id;
	private final ArrayList<Participant> participants;

	public Room(String id, ArrayList<Participant> participants) {
		this.id = id;
		this.participants = new ArrayList<Participant>(participants);
	}

	public String b() {
		return id;
	}

	/** The participants, in a new list. */
	public ArrayList<Participant> g() {
		return new ArrayList<Participant>(participants);
	}

	/** The participant ids. */
	public ArrayList<String> j() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant p : participants)
			ids.add(p.h());
		return ids;
	}

	/** The participant id of a player, or null. */
	public String a(String playerId) {
		for (Participant p : participants) {
			if (p.getPlayerId().equals(playerId))
				return p.h();
		}
		return null;
	}
}
