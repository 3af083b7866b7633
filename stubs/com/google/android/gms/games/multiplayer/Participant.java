/*
 * Stand-in for a Google Play Games room participant, as it was when its room was handed out.
 */
package com.google.android.gms.games.multiplayer;

public class Participant {
	private final String id;
	private final String playerId;
	private final String name;
	private final int status;
	private final boolean connected;

	public Participant(String id, String playerId, String name, int status, boolean connected) {
		this.id = id;
		this.playerId = playerId;
		this.name = name;
		this.status = status;
		this.connected = connected;
	}

	/** The participant id, one per player and room. */
	public String h() {
		return id;
	}

	/** The display name. */
	public String e() {
		return name;
	}

	/** The status: 2 joined, 4 left. */
	public int b() {
		return status;
	}

	/** Connected to the room? */
	public boolean d() {
		return connected;
	}

	public String getPlayerId() {
		return playerId;
	}

	@Override
	public String toString() {
		return id;
	}
}
