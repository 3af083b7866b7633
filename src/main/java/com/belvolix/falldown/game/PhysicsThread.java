/*
 * Loop that advances the sound player by the elapsed milliseconds, capped at 200, then waits 5 ms
 * while sound is busy or waits on this thread object with no timeout while the player is idle. To
 * stop it, clear running and notify, and the sound player is then released.
 */
package com.belvolix.falldown.game;

class PhysicsThread extends Thread {
	private long lastTime;

	final FallDownGame game;

	protected boolean running = true;

	PhysicsThread(FallDownGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		while (running) {
			long timeNow = System.nanoTime();
			long elapsedNanos = timeNow - lastTime;
			// lastTime starts at 0, so the first step always hits the cap.
			elapsedNanos = Math.min(elapsedNanos, 200000000);
			this.game.soundPlayer.update((float)(elapsedNanos / 1E06));
                
			lastTime = timeNow;
                
			synchronized (this) {
				try {
					if (this.game.soundPlayer.isIdle())
                        wait();
					else
						wait(5);
				} catch (InterruptedException e) {
				}
			}
		}
        
		this.game.soundPlayer.release();
	}
}
