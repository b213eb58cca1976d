package com.norrarix.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates along with the alarm tone.
 */
public class VibrateExecuter {

	private static final long PULSE_ON = 1000;
	private static final long PULSE_OFF = 500;

	/**
	 * The tone of AudioPlayer.NON_STOP loops until the alert is dismissed, but nothing stops a
	 * vibration, so that duration vibrates this many seconds.
	 */
	private static final int NON_STOP_SECONDS = 60;

	/**
	 * Vibrates in pulses for the given seconds (AudioPlayer.NON_STOP: NON_STOP_SECONDS).
	 */
	public static void exec(int seconds) {
		Vibrator vibrator = (Vibrator) Application.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		long duration = (seconds == AudioPlayer.NON_STOP ? NON_STOP_SECONDS : seconds) * 1000L;
		// Ceiling division by one pulse of 1500 ms: 60 s gives (60000 + 1499) / 1500 = 40 pulses;
		// zero or negative seconds still give one.
		int pulses = (int) Math.max(1, (duration + PULSE_ON + PULSE_OFF - 1) / (PULSE_ON + PULSE_OFF));

		// pattern: wait, then on/off pairs; the last pause is left out
		long[] pattern = new long[pulses * 2];
		pattern[0] = 0;
		for (int i = 0; i < pulses; i++) {
			pattern[i * 2 + 1] = PULSE_ON;
			if (i * 2 + 2 < pattern.length) {
				pattern[i * 2 + 2] = PULSE_OFF;
			}
		}
		// Repeat index -1 plays the pattern once.
		vibrator.vibrate(pattern, -1);
	}
}
