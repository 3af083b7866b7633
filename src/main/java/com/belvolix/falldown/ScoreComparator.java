package com.belvolix.falldown;

import java.util.Comparator;

/**
 * Orders ScoreEntry objects by descending score, so a sorted list puts the highest score first;
 * equal scores compare as equal.
 */
class ScoreComparator implements Comparator {

    public ScoreComparator() {
        super();
    }

    public int compareByScore(ScoreEntry entry1, ScoreEntry entry2) {
        return entry2.score - entry1.score;
    }

	@Override
	public int compare(Object entry1, Object entry2) {
		return compareByScore((ScoreEntry)entry1, (ScoreEntry)entry2);
	}
}
