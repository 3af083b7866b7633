package com.belvolix.btools;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

/**
 * Plays one looping music track at a time, fading it in on play and out on pause, behind an
 * on/off switch kept in the default shared preferences. The UI thread and the thread that runs
 * the fades both call it, so every method holds its lock. A track MediaPlayer cannot open stays
 * silent.
 */
public class SoundPlayer {
	private static final String ENABLED_KEY = "music_enabled";

	/** Milliseconds a fade takes from silence to full volume or back. */
	private static final float FADE_MS = 1000f;

	private final Context context;

	/** The constructor's music first, then the extra tracks. */
	private final int[] trackIds;

	private int track = 0;

	/** Made by play for the selected track; null before that, after release or when it cannot play. */
	private MediaPlayer player = null;

	private boolean enabled;

	private float volume = 0f;

	/** 1 while fading in, -1 while fading out, 0 when no fade runs. */
	private int fade = 0;

	public SoundPlayer(Context context, int musicResId, int[] moreTrackIds) {
		this.context = context.getApplicationContext();
		trackIds = new int[moreTrackIds.length + 1];
		trackIds[0] = musicResId;
		System.arraycopy(moreTrackIds, 0, trackIds, 1, moreTrackIds.length);
		enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLED_KEY, true);
	}

	/**
	 * Drops the current player, so the next play starts track i from its beginning. 0 is the
	 * constructor's music.
	 */
	public synchronized void setTrack(int i) {
		release();
		track = i;
	}

	/**
	 * Starts or resumes the selected track, looping, and fades it in from its current volume.
	 * Does nothing while disabled.
	 */
	public synchronized void play() {
		if (!enabled)
			return;
		if (player == null) {
			player = MediaPlayer.create(context, trackIds[track]);
			if (player == null)
				return;
			player.setLooping(true);
		}
		player.setVolume(volume, volume);
		if (!player.isPlaying())
			player.start();
		fade = 1;
	}

	/** Fades the playing track out; update pauses it once silent. */
	public synchronized void pause() {
		if (player != null && player.isPlaying())
			fade = -1;
	}

	/** Advances a running fade by elapsedMs milliseconds. */
	public synchronized void update(float elapsedMs) {
		if (fade == 0)
			return;
		volume += fade * elapsedMs / FADE_MS;
		if (volume >= 1f) {
			volume = 1f;
			fade = 0;
		} else if (volume <= 0f) {
			volume = 0f;
			fade = 0;
			player.pause();
		}
		player.setVolume(volume, volume);
	}

	/** True when no fade runs, so update has nothing to do. */
	public synchronized boolean isIdle() {
		return fade == 0;
	}

	/** Frees the player; a later play makes a new one. */
	public synchronized void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		volume = 0f;
		fade = 0;
	}

	public synchronized void enable(Context context) {
		enabled = true;
		saveEnabled(context);
	}

	/** Stops a playing track at once, without a fade. */
	public synchronized void disable(Context context) {
		enabled = false;
		saveEnabled(context);
		if (player != null && player.isPlaying())
			player.pause();
		volume = 0f;
		fade = 0;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	private void saveEnabled(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(ENABLED_KEY, enabled).commit();
	}
}
