/*
 * Callbacks raised while rendering: an achievement by string resource id, and the first drawn
 * frame.
 */
package com.belvolix.falldown.game;

public interface GameEventListener {
    void onAchievement(int resId);
    void onFirstFrame();
}
