/*
 * Holds one participant's match data and eases its drawn position toward the last reported target.
 */
package com.belvolix.falldown.game;

public class Player
		implements Comparable<Player> {
	public final String playerId;

	private float targetX, targetY;

	public String name = null;
	public boolean left = false;
	public boolean ready = false;
	public int score = 0;

	public float posX, posY;

	public Player(String playerId, float initX, float initY) {
		this.playerId = playerId;

		targetX = initX;
		posX = initX;

		targetY = initY;
		posY = initY;
	}

	public int compareScore(Player other) {
		return score - other.score;
	}

	/**
	 * Exponential smoothing with time constant 0.06: each step moves the position by 1 -
	 * e^(-frametime/0.06) of the remaining gap, about 63% when frametime is 0.06.
	 */
	public void moveTowardTarget(double frametime) {
		double vf = frametime / 0.06;
		posX -= (targetX - posX) * Math.expm1(-vf);
		posY -= (targetY - posY) * Math.expm1(-vf);
	}

	public void setTarget(float x, float y) {
		targetX = x;
		targetY = y;
	}

	@Override
	public int compareTo(Player other) {
		return compareScore(other);
	}
}
