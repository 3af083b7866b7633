/*
 * Stand-in for the Google Play Games room update listener. A status code of 0 is success.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface h {
	/** The room was created. */
	void a(int statusCode, Room room);

	/** The room was joined. */
	void b(int statusCode, Room room);

	/** The room is connected. */
	void c(int statusCode, Room room);

	/** The room was left. */
	void a(int statusCode, String roomId);
}
