package com.norrarix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.LinkedList;

/** 
 * Helper class to play audio rings.
 */
public class AudioPlayer {
	
	public static final int NON_STOP = -1;
	private static MediaPlayer mMediaPlayer = null;
	private static PlayerQueue mPlayerQueue = new PlayerQueue();
	private static AudioManager cAudioManager;
	private static int currentVolume;
	private Integer duration;
	
	/**
	 * A new player saves the current music volume only while no sound plays, so a player built
	 * while one plays keeps the volume that stop restores.
	 */
	public AudioPlayer (Builder builder) {
		mPlayerQueue.add(builder.mMediaPlayer);
		this.duration = builder.duration;
		cAudioManager = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (mMediaPlayer == null)
			currentVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// With the alarmVolume preference on, music volume is raised to maximum until stop
		// restores it.
		if (Application.getDefaultSharedPref().getBoolean("alarmVolume", false)) {
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
	}
	
	public void stop(MediaPlayer mp) {
		mp.stop();
		mp.release();
		mMediaPlayer = null;
		cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}
	
	/**
	 * Stop sound and turn the volume back to normal.
	 */
	public static void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);				
		}
	}

	/**
	 * A player that failed to prepare or start never completes, and stop would throw on it: it is
	 * released so that later sounds play, and the volume turned back.
	 */
	private static void releaseFailed() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
	}

	/**
	 * Plays a raw resource for the given duration in seconds.
	 */
	public static void play(int resource, Integer duration) {
		AudioPlayer player = new AudioPlayer(new Builder()
						    .setDuration(duration).setDataSource(Application.getContext(), Uri.parse(Application.getRawResourceUri(resource)))	);
		player.play();
	}
	
	/**
	 * Stops the current sound and plays a raw resource once.
	 */
	public static void instantPlay(int resource) {
		// Stopped before the player is built, so the new player saves the volume as no sound plays
		AudioPlayer.stop();
		AudioPlayer player = new AudioPlayer(new Builder()
						    .setDuration(null).setDataSource(Application.getContext(), Uri.parse(Application.getRawResourceUri(resource)))	);
		player.instantPlay();
	}
	
	/**
	 * Stops whatever is playing, then plays this player (the last queued) once.
	 */
	public void instantPlay() {
		try {
			AudioPlayer.stop();
			mMediaPlayer = mPlayerQueue.queue.removeLast();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
						AudioPlayer.stop();
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			releaseFailed();
		}		
	}
	
	public void play() {
		try {
			// While a sound is playing, new requests only queue their player.
			if (mMediaPlayer == null) {
				mMediaPlayer = mPlayerQueue.pop();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						    Log.i("onCompletion", "mPlayerQueue" + mPlayerQueue.size());
							// A null duration plays once; otherwise the next queued sound plays,
							// or the last one loops.
							if (duration == null) {
								// play once
								AudioPlayer.stop();
							} else if (mPlayerQueue.hasNext()) {
								// stop
								AudioPlayer.stop();
								// play next song 
								AudioPlayer.this.play();
							} else {
								// replay from the start (the current is last song in queue)
								mp.start();
							}
					}
				});
				
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			
				// NON_STOP loops until stop is called; other values stop after that many seconds,
				// e.g. 10 gives a 10000 ms timer.
				if (duration!= null && duration != NON_STOP) {
					final MediaPlayer timed = mMediaPlayer;
					CountDownTimer timer = new CountDownTimer(duration * 1000, 1000) {		
						@Override
						public void onTick(long millisUntilFinished) {
						}
						
						@Override
						public void onFinish() {
							// Only the sound this timer was started for, not a later one
							if (mMediaPlayer == timed)
								AudioPlayer.stop();
						}
					};
					timer.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			releaseFailed();
		}
	}
	
	public static class PlayerQueue {
		
		private static final int PLAYER_LIMIT = 5;
		private LinkedList<MediaPlayer> queue = new LinkedList<MediaPlayer>();

		public boolean add(MediaPlayer mp) {
			queue.add(mp);
			// Keeps at most 5 players, dropping the oldest first; dropped players are not
			// released.
			while (queue.size() > PLAYER_LIMIT) {
				queue.remove();
			}
			return true;
		}
		
		public int size() {
			return queue.size();
		}
		
		public MediaPlayer pop() {
			// Throws NoSuchElementException on an empty queue, which callers catch.
			return queue.pop();
		}
		
		/**
		 * True whenever the queue holds any player.
		 */
		public boolean hasNext() {
			return queue.descendingIterator().hasNext();
		}
	}
	
	public static class Builder {
		public MediaPlayer mMediaPlayer = new MediaPlayer();
		public Integer duration = null;
		
		public Builder setDuration(Integer time) {
			duration = time;
			return this;
		}
		
		/**
		 * Data source errors are ignored, so a bad source shows up later as a prepare failure.
		 */
		public Builder setDataSource(String data) {
			try {
				mMediaPlayer.setDataSource(data);
			} catch (Exception e) {
			}
			return this;
		} 
		
		public Builder setDataSource(Context context, Uri data) {
			try {
				mMediaPlayer.setDataSource(context, data);
			} catch (Exception e) {
			}
			return this;	
		}
	}
}
