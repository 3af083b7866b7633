/*
 * Checks the launcher menu under Robolectric: every main button uses the bundled Play-Regular
 * font, the sign-in bar is showing, and the new-game button launches only one game until the menu
 * is resumed again. signedOutMenu is also where SignInTest starts.
 */
package com.belvolix.falldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.belvolix.falldown.game.FallDownGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class FallDownMenuTest {

	/**
	 * Builds the activity without running its lifecycle and calls gameHelper.f on it first. Only
	 * then does setup drive create, start and resume.
	 */
	static FallDownMenu signedOutMenu() {
		ActivityController<FallDownMenu> controller = Robolectric.buildActivity(FallDownMenu.class);
		controller.get().gameHelper.f();
		return controller.setup().get();
	}

	@Test
	public void opensWithPlayFontAndSignInBar() {
		FallDownMenu menu = signedOutMenu();
		for (int id : new int[] {R.id.new_game_btn, R.id.new_multiplayergame_btn, R.id.best_scores_btn,
				R.id.achievements_btn, R.id.preferences_btn}) {
			// Shadow.extract gets the ShadowTypeface behind the button's typeface, whose font
			// description keeps the family name the typeface was made from.
			ShadowTypeface font = Shadow.extract(((Button) menu.findViewById(id)).getTypeface());
			assertEquals("Play-Regular.ttf", font.getFontDescription().getFamilyName());
		}
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
	}

	@Test
	public void newGameStartsOneGameUntilResumed() {
		ActivityController<FallDownMenu> controller = Robolectric.buildActivity(FallDownMenu.class);
		controller.get().gameHelper.f();
		FallDownMenu menu = controller.setup().get();
		View newGame = menu.findViewById(R.id.new_game_btn);
		newGame.performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(FallDownGame.class.getName(), started.getComponent().getClassName());
		// A second click while the first game is pending starts nothing. Only after a pause and
		// resume does the same button launch a game again.
		newGame.performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		controller.pause().resume();
		newGame.performClick();
		assertEquals(FallDownGame.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
