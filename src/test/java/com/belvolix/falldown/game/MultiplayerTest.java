/*
 * Plays whole multiplayer flows across several FallDownGame activities in one Robolectric process,
 * each a separate player. Rooms, invitations and messages pass between the games through the
 * process's room service, and reach each game only when the main looper runs. The first test goes
 * from a quick game through waiting rooms, countdown, play, drawing, game over, rankings,
 * achievements, replay and cancel. The second invites by player id and joins from the inbox,
 * including an invitation whose room does not exist.
 */
package com.belvolix.falldown.game;

import static com.belvolix.falldown.SignInTest.alert;
import static com.belvolix.falldown.SignInTest.idle;
import static com.belvolix.falldown.game.FallDownGameTest.fill;
import static com.belvolix.falldown.game.FallDownGameTest.waitFor;
import static com.belvolix.falldown.game.GameRendererTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvolix.btools.gl.Sprite;
import com.belvolix.falldown.R;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	/**
	 * Every activity built by player is kept here, so end can pause, stop and destroy them all.
	 */
	private final List<ActivityController<FallDownGame>> controllers = new ArrayList<ActivityController<FallDownGame>>();

	/** A signed-in game in multiplayer mode: one more player. */
	private FallDownGame player() {
		// The multiplayer extra opens the game in multiplayer mode, and setup runs the activity
		// through create, start and resume.
		ActivityController<FallDownGame> controller = Robolectric.buildActivity(FallDownGame.class,
				new Intent().putExtra("multiplayer", true)).setup();
		controllers.add(controller);
		controller.get().signInClient.h();
		idle();
		return controller.get();
	}

	@After
	public void end() {
		// Idling after the teardown lets callbacks posted to the main looper while activities
		// close run before the next test.
		for (ActivityController<FallDownGame> controller : controllers)
			controller.pause().stop().destroy();
		idle();
	}

	private static void click(FallDownGame game, int id) {
		// The lookup is limited to views under fragment_container.
		game.findViewById(R.id.fragment_container).findViewById(id).performClick();
		idle();
	}

	private static boolean shows(FallDownGame game, int id) {
		return game.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Answers the screen started last, which the game started for a result; returns its Intent. */
	private static Intent answer(FallDownGame game, int resultCode, Intent data) {
		// getNextStartedActivityForResult takes that entry off the list, so each call answers the
		// next screen in start order. The Intent is returned so that callers can read extras such
		// as the waiting room's room id.
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(screen, resultCode, data);
		return screen;
	}

	static Player other(MatchController match) {
		// Compares each player by identity with the local player and returns the first one that
		// differs, or null when there is no one else.
		for (Object player : match.getPlayers()) {
			if (player != match.getLocalPlayer())
				return (Player) player;
		}
		return null;
	}

	@Test
	public void quickGameMatchToResultsThenReplayAndMenu() throws Exception {
		final FallDownGame a = player(), b = player();
		// a's quick game creates an auto-match room. b's then joins it, because it is an open
		// auto-match room with space that b is not yet in.
		click(a, R.id.quickgame_btn);
		click(b, R.id.quickgame_btn);
		// a's waiting room covers its game, which stops until the room answers.
		controllers.get(0).pause().stop().restart().resume();
		// Both waiting rooms are answered before the ready messages run.
		Intent roomB = answer(b, Activity.RESULT_OK, null);
		// Every waiting room Intent carries its room id, so equal extras show that a and b share
		// one room.
		Intent roomA = answer(a, Activity.RESULT_OK, null);
		assertEquals(roomA.getStringExtra("room"), roomB.getStringExtra("room"));
		// Idling delivers the queued room callbacks and messages, after which both controllers
		// agree on the host and are counting down.
		idle();
		final MatchController matchA = a.multiplayerController, matchB = b.multiplayerController;
		assertEquals(matchA.hostId, matchB.hostId);
		assertEquals(GameState.Countdown, matchA.getState());
		assertEquals(GameState.Countdown, matchB.getState());

		// Both engines reach the playing state once the countdown ends.
		waitFor(() -> a.gameEngine.getState() == GameWorld.STATE_PLAYING
				&& b.gameEngine.getState() == GameWorld.STATE_PLAYING);
		// The first seven rows, compared cell by cell, show that both games play the same map.
		for (int i = 0; i < 7; i++)
			assertArrayEquals((boolean[]) a.gameEngine.rows.get(i), (boolean[]) b.gameEngine.rows.get(i));
		for (final MatchController match : new MatchController[] {matchA, matchB}) {
			// On each side, the copy of the other player is stepped with moveTowardTarget(1) until
			// posY passes 0, which shows its position is being followed.
			waitFor(() -> {
				other(match).moveTowardTarget(1);
				return other(match).posY > 0;
			});
		}
		// The renderer draws both avatars with their names.
		GameRendererTest.surface(a).onDrawFrame(null);
		// A new surface draws the names with its own projection.
		GameRenderer renderer = GameRendererTest.surface(a);
		// This second surface's renderer must hold two name sprites in textCache, each sharing
		// this renderer's projection object.
		renderer.onDrawFrame(null);
		Map names = (Map) field(GameRenderer.class, renderer, "textCache");
		assertEquals(2, names.size());
		for (Object name : names.values())
			assertSame(field(GameRenderer.class, renderer, "projection"), field(Sprite.class, name, "projection"));

		// b is pushed off; a passes open rows until it leads, then is pushed off.
		fill(b.gameEngine, true);
		waitFor(() -> b.gameEngine.getState() == GameWorld.STATE_GAME_OVER);
		// b's score is read once b is out. Filling a's rows open on every poll keeps a passing
		// rows until it scores more than b, so a ranks first.
		final int scoreB = b.gameEngine.getScore();
		waitFor(() -> {
			fill(a.gameEngine, false);
			return a.gameEngine.getScore() > scoreB;
		});
		fill(a.gameEngine, true);
		waitFor(() -> shows(a, R.id.end_screen) && shows(b, R.id.end_screen));
		// On both end screens the ranking lists two players, with a's player id first.
		for (FallDownGame game : new FallDownGame[] {a, b}) {
			ListAdapter ranking = ((ListView) game.findViewById(R.id.scores_list)).getAdapter();
			assertEquals(2, ranking.getCount());
			assertEquals(matchA.getLocalPlayer().playerId, ((Player) ranking.getItem(0)).playerId);
		}
		List<String> sent = new ArrayList<String>();
		// GamesClient logs each unlocked achievement as the player id, then " unlocked ", then the
		// achievement id, so the log tag shows which player got which achievement.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamesClient"))
			sent.add(item.msg);
		String playerA = a.signInClient.b().d(), playerB = b.signInClient.b().d();
		assertTrue(sent.contains(playerA + " unlocked achievement_multiplayer"));
		// Both players get achievement_multiplayer, but only a, the leader, gets
		// achievement_multiplayerwin.
		assertTrue(sent.contains(playerA + " unlocked achievement_multiplayerwin"));
		assertTrue(sent.contains(playerB + " unlocked achievement_multiplayer"));
		assertFalse(sent.contains(playerB + " unlocked achievement_multiplayerwin"));

		// a replays in the same room: b hears a ready; b goes to the menu, which cancels a's match.
		click(a, R.id.replay_btn);
		// After the replay, a's controller is back to Idle with two of two players shown, and b's
		// copy of a is marked ready.
		assertEquals(GameState.Idle, matchA.getState());
		assertEquals(a.getString(R.string.game_multiplayer_nplayers, 2, 2),
				((TextView) a.findViewById(R.id.txt_multiplayer_infos)).getText().toString());
		assertTrue(other(matchB).ready);
		// b's move to the menu also takes a back to its menu and raises the cancel alert.
		click(b, R.id.menu_btn);
		assertTrue(shows(b, R.id.menu_screen));
		assertTrue(shows(a, R.id.menu_screen));
		assertEquals("Game cancelled: other players quit.", alert());
	}

	@Test
	public void inviteThenJoinFromTheInbox() {
		FallDownGame a = player(), b = player(), c = player();
		// a's select-players screen is answered with b's player id, so the room created for a
		// invites b, and the invitation alert follows.
		click(a, R.id.invite_btn);
		answer(a, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players",
				new ArrayList<String>(Arrays.asList(b.signInClient.b().d()))));
		idle();
		assertEquals("Invitation received", alert());
		// a then shows its waiting room, whose room extra is the id b has to end up in.
		String room = shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("room");
		click(b, R.id.seeinvites_btn);
		// b's inbox is answered with an Invitation built from b.signInClient.e(), and b then opens
		// a waiting room for that same room.
		answer(b, Activity.RESULT_OK, new Intent().putExtra("invitation", new Invitation(b.signInClient.e())));
		idle();
		assertEquals(room, shadowOf(b).getNextStartedActivityForResult().intent.getStringExtra("room"));

		click(c, R.id.seeinvites_btn);
		// No open room has the id "none", so the join reports status 1 on the main looper. c shows
		// that status in its error alert and returns to its menu.
		answer(c, Activity.RESULT_OK, new Intent().putExtra("invitation", new Invitation("none")));
		idle();
		assertEquals("Error 1 encountred while joining the room.", alert());
		assertTrue(shows(c, R.id.menu_screen));
	}
}
