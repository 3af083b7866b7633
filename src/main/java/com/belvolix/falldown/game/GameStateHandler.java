/*
 * Applies multiplayer match messages to the game on this handler's looper thread. Code 2 shows the
 * player count taken from arg1, 3 ends the countdown, 4 finishes the match, and 6 leaves the room
 * before passing an error text to the sign-in client.
 */
package com.belvolix.falldown.game;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class GameStateHandler extends Handler {
    /**
     * A weak reference lets the game be collected while messages are still queued; a message that
     * arrives after that is dropped.
     */
    WeakReference<FallDownGame> gameRef;

    GameStateHandler(FallDownGame game) {
        this.gameRef = new WeakReference<FallDownGame>(game);
    }

    /**
     * msg.obj for code 1 must be a Float holding the seconds left. Codes not listed are ignored.
     */
    public void handleMessage(Message msg) {
        FallDownGame game = this.gameRef.get();
        if (game != null) {
            switch (msg.what) {
                case 1:
                    // A null obj throws NullPointerException when it is unboxed, and any type
                    // other than Float throws ClassCastException.
                    float countdown = ((Float)msg.obj).floatValue();
                    game.showCountdown(countdown);
                    break;
                case 2:
                    int playerCount = msg.arg1;
                    game.showPlayerCount(playerCount);
                    break;
                case 3:
                    game.onCountdownFinished();
                    break;
                case 4:
                    game.finishMultiplayerGame();
                    break;
                case 6:
                    game.leaveMultiplayerRoom();
                    game.signInClient.a("Game cancelled because of Google Play Games protocol error.");
                    break;
            }
        }
    }
}
