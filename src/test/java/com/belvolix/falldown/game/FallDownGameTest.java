/*
 * Runs the game activity on its own threads under Robolectric and steers it by writing to its
 * GameWorld directly. It checks key tilt, scoring, game over, the achievements saved to
 * falldown_scores_1, pausing, and the confirm dialog on back.
 */
package com.belvolix.falldown.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belvolix.falldown.R;
import com.belvolix.falldown.ScoreList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FallDownGameTest {

	/**
	 * Set by startGame and torn down by end, so every test must begin with startGame.
	 */
	private ActivityController<FallDownGame> controller;

	/** A signed-out single-player game, its surface tapped to start. */
	private FallDownGame startGame() {
		controller = Robolectric.buildActivity(FallDownGame.class);
		controller.get().signInClient.f();
		FallDownGame game = controller.setup().get();
		game.findViewById(R.id.game_surface).performClick();
		return game;
	}

	/** Runs the main looper until the condition holds, while the game's threads go on. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Up to 1500 rounds of a 10 ms sleep plus a looper idle, about 15 seconds, before the
		// final assert fails the test.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Opens or closes every row of a world; closed rows near the top push its ball off. */
	static void fill(GameWorld world, boolean closed) {
		// Holds the world's lock while writing, because the game's threads keep running and
		// reading it.
		synchronized (world) {
			// Each entry of rows is cast to a boolean array and filled with the given value.
			for (Object row : world.rows)
				java.util.Arrays.fill((boolean[]) row, closed);
			if (closed) {
				world.rowOffset = -100;
				world.ballY = 15;
			}
		}
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	@Test
	public void singlePlayerGameScoresAndEnds() throws Exception {
		final FallDownGame game = startGame();
		final GameWorld world = game.gameEngine;
		assertEquals(GameWorld.STATE_PLAYING, world.getState());

		game.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// A held left key sets tilt to -1.6, and releasing it sets tilt back to 0.
		assertEquals(-1.6f, world.tilt, 0f);
		game.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0f, world.tilt, 0f);

		// Open rows: the ball falls through the first one and scores.
		fill(world, false);
		final TextView score = (TextView) game.findViewById(R.id.score_txt);
		waitFor(() -> score.getText().toString().equals("Score: 1"));

		// A closed row near the top pushes the ball off.
		fill(world, true);
		// The closed rows end the game, and the dialog title then shows the final score.
		waitFor(() -> game.findViewById(R.id.game_over_dialog).getVisibility() == View.VISIBLE);
		assertEquals("Score: 1", ((TextView) game.findViewById(R.id.game_over_title_txt)).getText().toString());
		ScoreList scores = new ScoreList(15);
		scores.loadFromFile(game, "falldown_scores_1");
		// A run that scored 1 adds one to both amateur and pro and leaves exactly one score in the
		// list.
		assertEquals(1, scores.getCount(R.string.achievement_amateur));
		assertEquals(1, scores.getCount(R.string.achievement_pro));
		assertEquals(1, scores.size());
	}

	@Test
	public void pauseAndBackConfirm() {
		FallDownGame game = startGame();
		game.findViewById(R.id.pause_btn).performClick();
		assertEquals(GameWorld.STATE_PAUSED, game.gameEngine.getState());
		// While paused, the music switch and the ad view are shown. A tap on the surface resumes
		// play.
		assertEquals(View.VISIBLE, game.findViewById(R.id.music_switch).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.ad_view).getVisibility());
		game.findViewById(R.id.game_surface).performClick();
		assertEquals(GameWorld.STATE_PLAYING, game.gameEngine.getState());

		game.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the game going with its gameplay button shown. After a second
		// back press, the positive button finishes the activity.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, game.gameplayButton.getVisibility());
		game.onBackPressed();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}
}
