/*
 * Checks the music path under Robolectric's ShadowMediaPlayer. The game plays music during play,
 * the pause menu fades it out before pausing, the music switch stops it and the next game
 * remembers that choice. SoundPlayer's fades end at full volume, or reverse when play comes during
 * a fade out. Setup registers the music resource so players can prepare it, and collects each
 * MediaPlayer created so tests can pick the newest.
 */
package com.belvolix.falldown.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.CompoundButton;

import com.belvolix.btools.SoundPlayer;
import com.belvolix.falldown.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void registerMusic() {
		// Gives the resource URI a 100 ms duration and no preparation delay, so ShadowMediaPlayer
		// has media info for a player built from R.raw.ecriture_remix.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.belvolix.falldown/"
				+ R.raw.ecriture_remix), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Each MediaPlayer created after this is recorded, so the last entry is the newest player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void gamePlaysMusicPauseFadesItAndSwitchTurnsItOff() throws Exception {
		ActivityController<FallDownGame> controller = Robolectric.buildActivity(FallDownGame.class).setup();
		FallDownGame game = controller.get();
		View surface = game.findViewById(R.id.game_surface);
		// The click on the surface starts play, and the music with it.
		surface.performClick();
		MediaPlayer music = players.get(players.size() - 1);
		assertTrue(music.isPlaying());

		// The pause menu starts a fade out that PhysicsThread runs; the music pauses at its end.
		game.findViewById(R.id.pause_btn).performClick();
		// The fade runs on PhysicsThread, so the music still plays right after the click. The loop
		// waits up to 1500 times 10 ms, which is 15 s, for the SoundPlayer to go idle.
		assertTrue(music.isPlaying());
		for (int i = 0; i < 1500 && !game.soundPlayer.isIdle(); i++)
			Thread.sleep(10);
		assertFalse(music.isPlaying());

		// Switched off during a fade, the music stops at once and the game resumes silent.
		surface.performClick();
		assertTrue(music.isPlaying());
		game.findViewById(R.id.pause_btn).performClick();
		// Turning music_switch off during a fade stops the player at once, without waiting for the
		// fade to end.
		game.findViewById(R.id.music_switch).performClick();
		assertFalse(music.isPlaying());
		surface.performClick();
		assertFalse(music.isPlaying());
		controller.pause().stop().destroy();

		// The next game keeps the choice.
		controller = Robolectric.buildActivity(FallDownGame.class).setup();
		game = controller.get();
		assertFalse(((CompoundButton) game.findViewById(R.id.music_switch)).isChecked());
		// With music off, the new game creates no MediaPlayer, so the count is the same after the
		// surface click.
		int made = players.size();
		game.findViewById(R.id.game_surface).performClick();
		assertEquals(made, players.size());
		controller.pause().stop().destroy();
	}

	/** A fade in stops at full volume; play during a fade out turns it back before the pause. */
	@Test
	public void fadeInEndsAtFullVolumeAndPlayReversesFadeOut() {
		SoundPlayer sound = new SoundPlayer(RuntimeEnvironment.getApplication(), R.raw.ecriture_remix, new int[0]);
		sound.play();
		// players starts empty in each test, so get(0) is this SoundPlayer's music.
		ShadowMediaPlayer music = Shadows.shadowOf(players.get(0));
		// play starts at volume 0 and fades in. After update(400) the fade is still running, and
		// after update(5000) it has ended at exactly 1.
		assertEquals(0f, music.getLeftVolume(), 0f);
		sound.update(400);
		assertFalse(sound.isIdle());
		sound.update(5000);
		assertTrue(sound.isIdle());
		assertEquals(1f, music.getLeftVolume(), 0f);

		// pause starts a fade out. play after update(400) turns it back, so after update(5000) the
		// music is playing at full volume instead of paused.
		sound.pause();
		sound.update(400);
		sound.play();
		sound.update(5000);
		assertTrue(players.get(0).isPlaying());
		assertEquals(1f, music.getLeftVolume(), 0f);
		sound.release();
	}
}
