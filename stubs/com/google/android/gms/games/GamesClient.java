/*
 * Stand-in for the Google Play Games client: one player. Connected means signed in, one state for
 * the whole process. Achievements and best scores are kept in memory for the process and logged.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.HashMap;
import java.util.Map;

public class GamesClient extends b_2 {
	private static volatile boolean connected = false;
	/** Achievement steps by player id and achievement id. */
	private static final Map<String, Integer> achievements = new HashMap<String, Integer>();
	/** Best scores by player id and leaderboard id. */
	private static final Map<String, Long> bestScores = new HashMap<String, Long>();

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	/** Connected? */
	public boolean b() {
		return connected;
	}

	/** Unlocks an achievement. */
	public void b(String id) {
		synchronized (achievements) {
			String key = d() + " " + id;
			if (!achievements.containsKey(key))
				achievements.put(key, 1);
		}
		Log.i("GamesClient", d() + " unlocked " + id);
	}

	/** Increments an achievement by steps. */
	public void a(String id, int steps) {
		int total;
		synchronized (achievements) {
			String key = d() + " " + id;
			Integer old = achievements.get(key);
			total = (old == null ? 0 : old) + steps;
			achievements.put(key, total);
		}
		Log.i("GamesClient", d() + " incremented " + id + " by " + steps + " to " + total);
	}

	/** Submits a score; the leaderboard keeps the player's best. */
	public void a(String leaderboardId, long score) {
		long best;
		synchronized (bestScores) {
			String key = d() + " " + leaderboardId;
			Long old = bestScores.get(key);
			best = old == null ? score : Math.max(old, score);
			bestScores.put(key, best);
		}
		Log.i("GamesClient", d() + " submitted " + score + " to " + leaderboardId + ", best " + best);
	}

	/** The leaderboard screen. */
	public Intent a(String leaderboardId) {
		return new Intent("com.google.android.gms.games.LEADERBOARD").putExtra("leaderboard", leaderboardId);
	}

	/** The achievements screen. */
	public Intent e() {
		return new Intent("com.google.android.gms.games.ACHIEVEMENTS");
	}

	public void registerInvitationListener(OnInvitationReceivedListener listener) {
		invitationReceivedListener = listener;
	}
}
