package com.elvavel.cuberunner;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource through the platform's MediaPlayer. The player is created when
 * first needed and again after freeMusic; when the platform gives none, the sound stays silent.
 */
public class SoundManage {
	private final Context context;
	private final int resId;
	private MediaPlayer player;

	public SoundManage(Context context, int resId) {
		this.context = context;
		this.resId = resId;
	}

	public void playLoopMusic() {
		play(true);
	}

	/**
	 * Plays the sound once.
	 */
	public void playMusic() {
		play(false);
	}

	private void play(boolean loop) {
		if (player == null)
			player = MediaPlayer.create(context, resId);
		if (player != null && !player.isPlaying()) {
			player.setLooping(loop);
			player.start();
		}
	}

	/**
	 * Stops playing; the next play starts from the beginning.
	 */
	public void stopMusic() {
		if (player != null && player.isPlaying()) {
			player.pause();
			player.seekTo(0);
		}
	}

	public void freeMusic() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
