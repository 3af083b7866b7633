/*
 * Dialog click listener that makes the game's gameplayButton visible when any button is pressed.
 */
package com.belvolix.falldown.game;

import android.content.DialogInterface;
import android.view.View;

class ShowViewOnClickListener implements DialogInterface.OnClickListener {
	final FallDownGame game;

	ShowViewOnClickListener(FallDownGame game) {
		this.game = game;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.game.gameplayButton.setVisibility(View.VISIBLE);
	}
}
