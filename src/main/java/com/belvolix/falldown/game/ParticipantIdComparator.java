package com.belvolix.falldown.game;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.Comparator;

/**
 * Orders by h() so every client sorts the room the same way and agrees on the host.
 */
class ParticipantIdComparator
		implements Comparator<Participant> {
	final MatchController match;

	ParticipantIdComparator(MatchController match) {
		this.match = match;
	}

	public int compareIds(Participant id1, Participant id2) {
		return id1.h().compareTo(id2.h());
	}

	@Override
	public int compare(Participant object1, Participant object2) {
		return compareIds(object1, object2);
	}
}
