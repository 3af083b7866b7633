/*
 * Dialog click listener that calls finish on the held game, whichever button is pressed.
 */
package com.belvolix.falldown.game;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	final FallDownGame game;

	FinishOnClickListener(FallDownGame game) {
		this.game = game;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.game.finish();
	}
}
