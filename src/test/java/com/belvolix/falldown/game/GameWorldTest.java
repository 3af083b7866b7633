/*
 * Checks GameWorld's ball and row physics under Robolectric, one millisecond step at a time, plus
 * one FallDownModel case. Each test starts from a world that has been reset and started. Its
 * handler keeps copies of every message instead of queueing them, so assertions read the messages
 * from sent in the order they were sent. The rows helper closes whole rows and sets rowOffset so
 * that, after the single update, the first row's top sits at the requested height.
 */
package com.belvolix.falldown.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameWorldTest {

	/** One millisecond: the rows rise by 0.203, a falling ball drops by 0.435. */
	private static final long STEP = 1000000L;

	private final List<Message> sent = new ArrayList<Message>();
	private GameWorld world;

	@Before
	public void playing() {
		// Handler's send methods end in sendMessageAtTime, so overriding it catches every message
		// the world sends. A copy of each is kept, and returning true reports the send as
		// accepted.
		world = new GameWorld(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				sent.add(Message.obtain(msg));
				return true;
			}
		});
		world.reset();
		world.start();
	}

	/** Closes every row but the given open cells, the first row's top at the given height. */
	private void rows(float firstRowTop, int... openCells) {
		// Each entry of rows is cast to a boolean[] of cells, where true marks a closed cell.
		for (Object row : world.rows) {
			Arrays.fill((boolean[]) row, true);
			for (int cell : openCells)
				((boolean[]) row)[cell] = false;
		}
		// Adding 0.203 makes up for the rise of one STEP. For example, rows(315, 0) sets rowOffset
		// to 315.203 minus rowSpacing, and the update lifts it so the first row's top lands on
		// 315.
		world.rowOffset = firstRowTop - world.rowSpacing + 0.203f;
	}

	@Test
	public void ballRestsOnWallAndFallsThroughGap() {
		rows(315, 0);
		// The ball drops 0.435 during the step, but the closed row below holds it at 300, which is
		// 15 above the row top at 315.
		world.ballY = 301;
		world.update(STEP);
		assertEquals(300, world.ballY, 0.01f);
		assertEquals(2, sent.get(0).what);

		// Passing rowOffset + rowSpacing leaves the rows where they are, with rowOffset just
		// gaining another 0.203. The gap moves to cells 3 and 4, under the ball, which then falls
		// below 300.
		rows(world.rowOffset + world.rowSpacing, 3, 4);
		world.update(STEP);
		assertTrue(world.ballY > 300);
	}

	@Test
	public void sidePushOutOfNeighbouringWall() {
		rows(300, 4);
		// With only cell 4 open and the ball 5 below the row top, x = 250 overlaps the wall beside
		// the gap, and the step pushes it sideways to 255.
		world.ballX = 250;
		world.ballY = 305;
		world.update(STEP);
		assertEquals(255, world.ballX, 0.01f);
	}

	@Test
	public void pointOnLeavingRow() {
		rows(300, 3, 4);
		// At 305 the ball is still inside the row's gap, so no point is scored yet. Once it is
		// moved to 400, below the row, the point is counted and also sent to the handler.
		world.ballY = 305;
		world.update(STEP);
		assertEquals(0, world.getScore());
		world.ballY = 400;
		world.update(STEP);
		assertEquals(1, world.getScore());
		assertEquals(0, sent.get(0).what);
		assertEquals(1, sent.get(0).arg1);
	}

	@Test
	public void gameOverWhenPushedOffTheTop() {
		rows(30, 0);
		// The ball at 16 sits above a row at 30 with no gap under it, since the only open cell is
		// 0. The rise carries it off the top, and the last message sent marks the game over.
		world.ballY = 16;
		world.update(STEP);
		assertEquals(GameWorld.STATE_GAME_OVER, world.getState());
		assertEquals(1, sent.get(sent.size() - 1).what);
	}

	@Test
	public void lostModelIsNotResumed() {
		// FallDownModel gets a plain handler here, so only its state is checked. With ball_y and
		// wall_pos both 0, one computeNext(10) loses, and a pause followed by start must leave it
		// lost.
		FallDownModel model = new FallDownModel(new Handler(Looper.getMainLooper()));
		model.init();
		model.start();
		model.ball_y = 0;
		model.wall_pos = 0;
		model.computeNext(10);
		assertEquals(FallDownModel.STATE_LOST, model.getState());
		model.pause();
		model.start();
		assertEquals(FallDownModel.STATE_LOST, model.getState());
	}
}
