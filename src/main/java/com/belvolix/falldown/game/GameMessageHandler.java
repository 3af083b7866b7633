/*
 * Applies game messages on this handler's looper thread, using the codes GameWorld sends: 0 shows
 * arg1 as the score text, 1 ends the game with arg1 as the final score, and 2 vibrates for 40 ms.
 */
package com.belvolix.falldown.game;

import android.os.Handler;
import android.os.Message;

import com.belvolix.falldown.R;

import java.lang.ref.WeakReference;

class GameMessageHandler extends Handler {
    /**
     * A weak reference means a queued message does not keep the game alive; messages that arrive
     * after it is collected are dropped.
     */
    WeakReference<FallDownGame> gameRef;

    GameMessageHandler(FallDownGame game) {
        this.gameRef = new WeakReference<FallDownGame>(game);
    }

    public void handleMessage(Message msg) {
        FallDownGame game = this.gameRef.get();
        if (game != null) {
            switch (msg.what) {
                case 0:
                    game.scoreText.setText(game.getText(R.string.game_score) + Integer.toString(msg.arg1));
                    break;
                case 1:
                    game.finishGame(msg.arg1);
                    break;
                case 2:
                    // The vibrator field may be null, so the hit message is then ignored.
                    if (game.vibrator != null)
                        game.vibrator.vibrate(40L);
                    break;
            }
        }
    }
}
