package com.norrarix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.Iterator;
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
	 * Every new player saves the current music volume, so building a second player while one plays
	 * overwrites the volume later restored.
	 */
	public AudioPlayer (Builder builder) {
		mPlayerQueue.add(builder.mMediaPlayer);
		this.duration = builder.duration;
		cAudioManager = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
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
		AudioPlayer player = new AudioPlayer(new Builder()
						    .setDuration(null).setDataSource(Application.getContext(), Uri.parse(Application.getRawResourceUri(resource)))	);
		player.instantPlay();
	}
	
	/**
	 * Stops whatever is playing, then plays the oldest queued player once.
	 */
	public void instantPlay() {
		try {
			AudioPlayer.stop();
			mMediaPlayer = mPlayerQueue.pop();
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
					CountDownTimer timer = new CountDownTimer(duration * 1000, 1000) {		
						@Override
						public void onTick(long millisUntilFinished) {
						}
						
						@Override
						public void onFinish() {
							AudioPlayer.stop();
						}
					};
					timer.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
			Iterator<MediaPlayer> i = queue.descendingIterator();
			return i.hasNext();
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
