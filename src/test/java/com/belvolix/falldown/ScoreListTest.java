/*
 * Tests ScoreList on its own: the order and capacity of scores, the achievement counters, and the
 * text format that saveToStream writes and loadFromStream reads.
 */
package com.belvolix.falldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {

	/**
	 * get hands back a plain object, so the entry is cast to ScoreEntry to read its score.
	 */
	private static int score(ScoreList list, int index) {
		return ((ScoreEntry) list.get(index)).score;
	}

	@Test
	public void keepsHighestFirstUpToCapacity() {
		ScoreList list = new ScoreList(3);
		list.addScore(5, "a");
		list.addScore(9, "b");
		list.addScore(1, "c");
		// With capacity 3 and scores 9, 5 and 1 held, 7 outranks 1 and is kept, which pushes 1
		// out. 2 is below the lowest kept score, 5, so addScore returns false and the size stays
		// 3.
		assertTrue(list.addScore(7, "d"));
		assertFalse(list.addScore(2, "e"));
		assertEquals(3, list.size());
		assertEquals(9, score(list, 0));
		assertEquals(7, score(list, 1));
		assertEquals(5, score(list, 2));
		// Ranks are strings, and the highest score has rank 1.
		assertEquals("1", ((ScoreEntry) list.get(0)).get("rank"));
	}

	@Test
	public void fileFormatRoundTrip() throws Exception {
		ScoreList list = new ScoreList(15);
		list.increment(R.string.achievement_sunglass);
		list.increment(R.string.achievement_sunglass);
		list.increment(R.string.achievement_multiplayerwin);
		list.addScore(12, "NONAME");
		list.addScore(30, "two words");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.saveToStream(out);
		// The first line is the TMP_FDHD3 tag followed by seven counters. Sunglass's 2 comes first
		// and multiplayerwin's 1 comes last.
		assertTrue(out.toString().startsWith("TMP_FDHD3 2 0 0 0 0 0 1\n"));

		ScoreList read = new ScoreList(15);
		read.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, read.getCount(R.string.achievement_sunglass));
		assertEquals(1, read.getCount(R.string.achievement_multiplayerwin));
		assertEquals(30, score(read, 0));
		// The name comes back with a trailing space, and 30, though added later, sits ahead of 12.
		assertEquals("two words ", ((ScoreEntry) read.get(0)).getName());
		assertEquals(12, score(read, 1));

		// Loaded contents are not dirty: nothing is written.
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		read.saveToStream(again);
		assertEquals(0, again.size());
	}

	@Test
	public void progressAndClear() throws Exception {
		ScoreList list = new ScoreList(15);
		assertFalse(list.hasProgress());
		list.increment(R.string.achievement_pro);
		assertTrue(list.hasProgress());
		list.clear();
		assertFalse(list.hasProgress());
		list.addScore(3, "x");
		assertTrue(list.hasProgress());
		list.clear();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.saveToStream(out);
		// Unlike after a load, clear leaves something to write: only the header, with every
		// counter at zero and no score lines.
		assertEquals("TMP_FDHD3 0 0 0 0 0 0 0\n", out.toString());
	}
}
