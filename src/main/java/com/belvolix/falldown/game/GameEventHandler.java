/*
 * Implements the renderer's event callbacks. The first drawn frame posts a DismissDialogTask to
 * the UI thread. Each achievement increments a counter in the saved score list and then asks the
 * menu to refresh achievements for the signed-in client.
 */
package com.belvolix.falldown.game;

import com.belvolix.falldown.FallDownMenu;
import com.belvolix.falldown.ScoreList;

class GameEventHandler implements GameEventListener {
    final FallDownGame game;

    GameEventHandler(FallDownGame game) {
        this.game = game;
    }

    public void onFirstFrame() {
        game.runOnUiThread(
                new DismissDialogTask(this));
    }

    public void onAchievement(int resId) {
        // Holding ScoreList.lock across load, increment and save stops this read-modify-write of
        // the file from interleaving with other holders of the lock.
        synchronized (ScoreList.lock) {
            ScoreList scores = new ScoreList(15);
            scores.loadFromFile(game, "falldown_scores_1");
            scores.increment(resId);
            scores.saveToFile(game, "falldown_scores_1");
        }

        FallDownMenu.updateAchievements(game, game.signInClient);
    }
}
