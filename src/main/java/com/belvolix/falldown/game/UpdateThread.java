/*
 * Game loop thread. Each pass advances the game engine by the elapsed time, ticks the multiplayer
 * countdown while the match is in Countdown, and waits 5 ms when the pass took less than 5 ms.
 * Clearing running stops it after the current pass.
 */
package com.belvolix.falldown.game;

class UpdateThread extends Thread {
	private long lastTime;

	final FallDownGame game;

	protected boolean running = true;

	UpdateThread(FallDownGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		while (running) {
			long timeNow = System.nanoTime();
			long elapsedNanos = timeNow - lastTime;
			// lastTime starts at 0, so the first pass and any long stall are cut to 19 ms. At
			// GameWorld's fall speed of 435 units per second, 19 ms is 8.3 units, which is less
			// than its 12-unit landing band.
			elapsedNanos = Math.min(elapsedNanos, 19000000L);

			this.game.gameEngine.update(elapsedNanos);
			lastTime = timeNow;

			if (this.game.multiplayer
					&& this.game.multiplayerController.getState() == GameState.Countdown) {
				this.game.multiplayerController.tickCountdown();
			}

			synchronized (this) {
				long elapsedNanosSinceLastUpdate = System.nanoTime() - timeNow;

				if (elapsedNanosSinceLastUpdate < 5000000L) {
					try {
						wait(5L);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
