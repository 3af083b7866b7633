/*
 * Stand-in for the Google Play Games invitation listener of the room client.
 */
package com.google.android.gms.games.multiplayer;

public interface c {
	void a(Invitation invitation);
}
