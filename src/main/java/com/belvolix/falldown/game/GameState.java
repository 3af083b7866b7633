/*
 * Phases of one match, held by MatchController and exposed through getState.
 */
package com.belvolix.falldown.game;

public enum GameState {
	Idle, WaitingMap, Countdown, Playing, Ended
}
