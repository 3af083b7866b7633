/*
 * Stand-in for the Google Play Games room status listener; the lists hold participant ids.
 */
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface i {
	/** Connecting. */
	void a(Room room);

	/** Auto-matching. */
	void b(Room room);

	/** Connected. */
	void c(Room room);

	/** Disconnected. */
	void d(Room room);

	/** Peers invited. */
	void a(Room room, List<String> peers);

	/** Peers declined. */
	void b(Room room, List<String> peers);

	/** Peers joined. */
	void c(Room room, List<String> peers);

	/** Peers disconnected. */
	void d(Room room, List<String> peers);

	/** Peers connected. */
	void e(Room room, List<String> peers);

	/** Peers left. */
	void f(Room room, List<String> peers);
}
