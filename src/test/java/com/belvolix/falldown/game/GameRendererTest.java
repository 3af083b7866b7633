package com.belvolix.falldown.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvolix.falldown.R;
import com.belvolix.falldown.ScoreList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** There is no GL surface here: the tests call the game's renderer as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {
	private ActivityController<FallDownGame> controller;
	private FallDownGame game;
	private GameRenderer renderer;

	@Before
	public void startSurface() throws Exception {
		controller = Robolectric.buildActivity(FallDownGame.class);
		controller.get().signInClient.f();
		game = controller.setup().get();
		renderer = surface(game);
	}

	/** The game's own renderer, its GL surface created as the GL thread would. */
	static GameRenderer surface(FallDownGame game) throws Exception {
		GameRenderer renderer = (GameRenderer) field(FallDownGame.class, game, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		return renderer;
	}

	/** A private field of the type, read from its owner. */
	static Object field(Class type, Object owner, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	@Test
	public void firstFrameClosesLoadingDialog() {
		assertTrue(game.loadingDialog.isShowing());
		renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.loadingDialog.isShowing());
	}

	@Test
	public void ballAtSunglassDepthCountsAchievement() {
		game.findViewById(R.id.game_surface).performClick();
		synchronized (game.gameEngine) {
			// A scroll of 1350, inside the sunglass depth.
			game.gameEngine.scrolled = 7425;
		}
		renderer.onDrawFrame(null);
		ScoreList scores = new ScoreList(15);
		scores.loadFromFile(game, "falldown_scores_1");
		assertEquals(1, scores.getCount(R.string.achievement_sunglass));
	}
}
