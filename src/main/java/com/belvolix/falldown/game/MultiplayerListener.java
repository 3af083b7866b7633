/*
 * Button callbacks that the activity hosting MultiplayerFragment must implement.
 */
package com.belvolix.falldown.game;

public interface MultiplayerListener {
	void onQuickGame();

	void onInvite();

	void onSeeInvites();

	void onReplay();

	void onMenu();
}
