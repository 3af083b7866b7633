/*
 * Stand-in for the Google Play Games invitation listener of the games client.
 */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);
}
