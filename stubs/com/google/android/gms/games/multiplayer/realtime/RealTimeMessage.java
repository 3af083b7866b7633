/*
 * Stand-in for a Google Play Games real-time message.
 */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	private final String senderId;
	private final byte[] data;

	public RealTimeMessage(String senderId, byte[] data) {
		this.senderId = senderId;
		this.data = data;
	}

	/** The sender's participant id. */
	public String a() {
		return senderId;
	}

	public byte[] b() {
		return data;
	}
}
