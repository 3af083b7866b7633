/*
 * Runs the menu and game through the sign-in paths under Robolectric. Buttons that need sign-in
 * show an alert, signing in sends and empties the progress stored in falldown_scores_1, and a
 * multiplayer invitation passes from the menu to a new game that joins its room.
 */
package com.belvolix.falldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belvolix.falldown.game.FallDownGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Runs the tasks queued on the main looper, so that posted UI changes are in place before the
	 * next assertion.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the message text of the most recently shown AlertDialog.
	 */
	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void playGamesButtonsNeedSignIn() {
		FallDownMenu menu = FallDownMenuTest.signedOutMenu();
		idle();
		// Each pair holds a button and the string its alert must show before sign-in.
		int[][] buttons = {{R.id.new_multiplayergame_btn, R.string.multiplayer_not_available},
				{R.id.best_scores_btn, R.string.leaderboards_not_available},
				{R.id.achievements_btn, R.string.achievements_not_available}};
		for (int[] button : buttons) {
			click(menu, button[0]);
			assertEquals(menu.getString(button[1]), alert());
		}
		// None of the three clicks started an activity.
		assertNull(shadowOf(menu).getNextStartedActivity());

		// After gameHelper.h and an idle, the same buttons launch things: a FallDownGame with the
		// multiplayer extra set, the highscores leaderboard as a request for a result, and the
		// achievements screen by its action.
		menu.gameHelper.h();
		idle();
		click(menu, R.id.new_multiplayergame_btn);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(FallDownGame.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("multiplayer", false));
		click(menu, R.id.best_scores_btn);
		ShadowActivity.IntentForResult board = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(menu.getString(R.string.leaderboard_highscores), board.intent.getStringExtra("leaderboard"));
		click(menu, R.id.achievements_btn);
		assertEquals("com.google.android.gms.games.ACHIEVEMENTS",
				shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void signInSendsStoredProgressAndSignOutShowsSignIn() {
		FallDownMenu menu = FallDownMenuTest.signedOutMenu();
		idle();
		ScoreList scores = new ScoreList(15);
		scores.addScore(42, "NONAME");
		scores.increment(R.string.achievement_sunglass);
		scores.increment(R.string.achievement_amateur);
		scores.increment(R.string.achievement_amateur);
		// Progress is saved to the file the game itself uses before signing in, so the click below
		// has something to send.
		scores.saveToFile(menu, "falldown_scores_1");

		click(menu, R.id.sign_in_button);
		idle();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_out_bar).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.sign_in_bar).getVisibility());
		String player = menu.gameHelper.b().d();
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamesClient"))
			sent.add(item.msg);
		// Each log line begins with the string that b().d() returns, and the lines come in this
		// order: the unlock, amateur's two increments sent as one step of 2, then the score 42.
		assertEquals(Arrays.asList(player + " unlocked achievement_sunglass",
				player + " incremented achievement_amateur by 2 to 2",
				player + " submitted 42 to leaderboard_highscores, best 42"), sent);
		scores = new ScoreList(15);
		scores.loadFromFile(menu, "falldown_scores_1");
		// Loading the file again finds no progress, so signing in emptied what it sent.
		assertFalse(scores.hasProgress());

		click(menu, R.id.sign_out_button);
		assertFalse(menu.gameHelper.c());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
	}

	@Test
	public void pendingInvitationStartsAGameThatJoinsItsRoom() {
		// Unlike signedOutMenu, this menu is set up without calling gameHelper.f. Then h is called
		// on it.
		ActivityController<FallDownMenu> menuController = Robolectric.buildActivity(FallDownMenu.class).setup();
		FallDownMenu menu = menuController.get();
		menu.gameHelper.h();
		idle();
		ActivityController<FallDownGame> host = Robolectric.buildActivity(FallDownGame.class,
				new Intent().putExtra("multiplayer", true)).setup();
		idle();
		click(host.get(), R.id.invite_btn);
		ShadowActivity shadowHost = shadowOf(host.get());
		// Answers the request that the invite button started, with RESULT_OK and a players list of
		// one entry: the string that b().d() returns.
		shadowHost.receiveResult(shadowHost.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players",
						new ArrayList<String>(Arrays.asList(menu.gameHelper.b().d()))));
		idle();
		assertEquals("Invitation received", alert());
		// The host's next request carries the room that the guest has to end up in.
		String room = shadowHost.getNextStartedActivityForResult().intent.getStringExtra("room");

		// Taking the menu through stop and restart lets it act on the pending invitation. It
		// starts a FallDownGame whose invitation extra is that room.
		menuController.pause().stop().restart().start().resume();
		idle();
		Intent launch = shadowOf(menu).getNextStartedActivity();
		assertEquals(room, launch.getStringExtra("invitation"));
		ActivityController<FallDownGame> guest = Robolectric.buildActivity(FallDownGame.class, launch).setup();
		idle();
		// The guest game, built from that launch intent, asks to join the same room.
		assertEquals(room, shadowOf(guest.get()).getNextStartedActivityForResult().intent.getStringExtra("room"));
		// The invitation is handed over once.
		shadowOf(menu).clearNextStartedActivities();
		menuController.pause().stop().restart().start().resume();
		idle();
		assertNull(shadowOf(menu).getNextStartedActivity());
		// This class has no @After, so both games are torn down here.
		host.pause().stop().destroy();
		guest.pause().stop().destroy();
	}
}
