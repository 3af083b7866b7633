/*
 * Checks that the touch control and scenery preferences reach the game. The menu opens
 * FallDownPreferences, where ball_control is set to touch and show_background is unchecked. A new
 * FallDownGame then opens with no dialog and turns finger presses on the left and right of its
 * surface into tilt. Touch events are built with MotionEvent.obtain and dispatched straight to the
 * surface, and the engine's tilt field is read after each one.
 */
package com.belvolix.falldown.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;

import com.belvolix.falldown.FallDownMenu;
import com.belvolix.falldown.FallDownPreferences;
import com.belvolix.falldown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static void touch(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN at the given x and at y 10, with the down time and event time both now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
	}

	/** A second finger, on the right, while the first is held on the left. */
	private static void secondFinger(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
		first.x = 1;
		second.x = view.getWidth() - 1;
		// OR-ing in 1 shifted by ACTION_POINTER_INDEX_SHIFT makes pointer index 1 the one going
		// down or up. That is the right-hand finger at width minus 1, while pointer 0 stays at x
		// 1. The arguments after the coordinates are meta state 0, precisions 1 and 1, then
		// device, edge flags, source and flags, all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2,
				new int[] {0, 1}, new MotionEvent.PointerCoords[] {first, second}, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchControlAndNoScenery() {
		FallDownMenu menu = Robolectric.buildActivity(FallDownMenu.class).setup().get();
		// preferences_btn has to start FallDownPreferences, and the preferences activity is then
		// built from that same Intent.
		menu.findViewById(R.id.preferences_btn).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(FallDownPreferences.class.getName(), intent.getComponent().getClassName());

		FallDownPreferences preferences = Robolectric.buildActivity(FallDownPreferences.class, intent).setup().get();
		((ListPreference) preferences.findPreference("ball_control")).setValue("touch");
		((CheckBoxPreference) preferences.findPreference("show_background")).setChecked(false);

		// The game is built after both preferences are set, so it starts with touch control and no
		// background.
		ActivityController<FallDownGame> controller = Robolectric.buildActivity(FallDownGame.class).setup();
		FallDownGame game = controller.get();
		assertNull(ShadowDialog.getLatestDialog());
		View surface = game.findViewById(R.id.game_surface);
		// The first finger is held before the game runs; a second one touches and lifts.
		touch(surface, 1);
		surface.performClick();
		secondFinger(surface, MotionEvent.ACTION_POINTER_DOWN);
		assertEquals(1.6f, game.gameEngine.tilt, 0f);
		secondFinger(surface, MotionEvent.ACTION_POINTER_UP);
		assertEquals(0f, game.gameEngine.tilt, 0f);
		// Single presses during play map the right edge to 1.6 and the left edge to -1.6.
		touch(surface, surface.getWidth() - 1);
		assertEquals(1.6f, game.gameEngine.tilt, 0f);
		touch(surface, 1);
		assertEquals(-1.6f, game.gameEngine.tilt, 0f);
		controller.pause().stop().destroy();
	}
}
