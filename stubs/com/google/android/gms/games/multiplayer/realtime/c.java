/*
 * Stand-in for the Google Play Games listener of messages received in a room.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface c {
	void a(RealTimeMessage message);
}
