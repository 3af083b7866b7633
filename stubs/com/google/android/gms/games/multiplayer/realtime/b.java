/*
 * Stand-in for the Google Play Games listener told when a reliable message was sent.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface b {
	void a(int statusCode, int token, String recipientId);
}
