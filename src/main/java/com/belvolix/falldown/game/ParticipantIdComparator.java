/*
 * Orders participants by the natural string order of their h() values, so peers holding the same
 * participants sort them identically and pick the same first one.
 */
package com.belvolix.falldown.game;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.Comparator;

class ParticipantIdComparator
		implements Comparator<Participant> {
	final MatchController match;

	ParticipantIdComparator(MatchController match) {
		this.match = match;
	}

	public int compareIds(Participant participant1, Participant participant2) {
		return participant1.h().compareTo(participant2.h());
	}

	@Override
	public int compare(Participant participant1, Participant participant2) {
		return compareIds(participant1, participant2);
	}
}
