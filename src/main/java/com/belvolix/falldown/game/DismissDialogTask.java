/*
 * Posted to the UI thread to close the game's loading dialog, doing nothing if it is absent or
 * already hidden.
 */
package com.belvolix.falldown.game;

class DismissDialogTask implements Runnable {
	final GameEventHandler owner;

	DismissDialogTask(GameEventHandler owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.game.loadingDialog != null
				&& owner.game.loadingDialog.isShowing()) {
			owner.game.loadingDialog.dismiss();
		}
	}
}
