package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norrarix.activities.GeneralSettings;
import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BeaconScanner;
import com.norrarix.tablegateways.Users;
import com.norrarix.tag.functions.Basic;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J42: the settings screen, and the alarm that uses its choices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String SUE = "sue@example.com";

	private CloudServer server;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		// Every player the app creates is recorded in order, so lastPlayer is the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the raw tones are sounds of a few seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void tearDown() {
		// Any sound is stopped before the queue is replaced.
		AudioPlayer.stop();
		// no sound left waiting for the next test
		ReflectionHelpers.setStaticField(AudioPlayer.class, "mPlayerQueue", new AudioPlayer.PlayerQueue());
		server.stop();
		CloudRun.closeApp();
	}

	/** Opens the settings from Home's menu, as the signed-in user would. */
	private static GeneralSettings openSettings() {
		ActivityController<Main> main = CloudRun.signedInController(SUE);
		// the name a saved profile leaves
		ContentValues name = new ContentValues();
		name.put("firstname", "Sue");
		// Gives the account a first name, which the accountName title shows as "Sue".
		new Users().updateSilent(name, "email = ?", new String[] { SUE });
		GeneralSettings settings = CloudRun.openSettings(main).get();
		// Lets the settings fragment be attached before preferences are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private static PreferenceFragment fragment(GeneralSettings settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
	}

	private static Preference pref(GeneralSettings settings, String key) {
		return fragment(settings).findPreference(key);
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(GeneralSettings settings, String key) {
		ListView list = (ListView) fragment(settings).getView().findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// This compares by identity: the row must hold the very Preference object the fragment
			// returns.
			if (rows.getItem(i) == pref(settings, key)) {
				list.performItemClick(null, i, rows.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test instead of tapping nothing.
		throw new AssertionError("no row for " + key);
	}

	private static void pick(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return Application.getDefaultSharedPref();
	}

	private static Uri raw(String name) {
		return Uri.parse(Application.getRawResourceUri(Application.getResourceIdentifierByName(name, "raw")));
	}

	/**
	 * It throws if no player was created.
	 */
	private ShadowMediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	/**
	 * J42: the settings show the account and version; alarm type, duration and tone are picked
	 * (the tone previewed) and stored, and the alarm plays that tone for that duration and
	 * vibrates as long.
	 */
	@Test
	public void alarmChoicesAreStoredAndUsedByTheAlarm() {
		GeneralSettings settings = openSettings();
		assertEquals("Sue", pref(settings, "accountName").getTitle().toString());
		assertEquals(SUE, pref(settings, "accountName").getSummary().toString());
		assertEquals("1.0", pref(settings, "appVersion").getSummary().toString());

		tap(settings, "alarmType");
		// Item 1 is stored as the int 1, and the summary shows its label.
		pick(1);
		assertEquals(1, prefs().getInt("alarmType", 0));
		assertEquals("Sound and vibration", pref(settings, "alarmType").getSummary().toString());
		tap(settings, "alarmDuration");
		pick(1);
		assertEquals(1, prefs().getInt("alarmDuration", 0));
		assertEquals("10 seconds", pref(settings, "alarmDuration").getSummary().toString());
		tap(settings, "alarmTone");
		pick(2);
		assertEquals(DataSource.toDataSource(settings, raw("alarm_chime")), lastPlayer().getDataSource());
		assertTrue(lastPlayer().isReallyPlaying());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, prefs().getInt("alarmTone", 0));
		assertEquals("Chime", pref(settings, "alarmTone").getSummary().toString());
		// Ends the preview, so the alarm below creates its own player.
		AudioPlayer.stop();

		Basic.playAlarm();
		ShadowMediaPlayer alarm = lastPlayer();
		assertEquals(DataSource.toDataSource(settings, raw("alarm_chime")), alarm.getDataSource());
		assertTrue(alarm.isReallyPlaying());
		long[] pattern = shadowOf((Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		long vibrating = 0;
		for (long part : pattern) {
			vibrating += part;
		}
		// Duration 10 s gives at least 10000 ms of vibration, with up to 1.5 s allowed over.
		assertTrue(vibrating >= 10000 && vibrating < 11500);
		// The tone lasts 3 s, yet the alarm still plays at 9 s. It runs past the tone's length for
		// the chosen duration, then stops by 11 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(alarm.isReallyPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(alarm.isReallyPlaying());
	}

	/**
	 * Sound only plays no vibration; "until stopped" plays on until the alarm is stopped; with
	 * alarm volume on, the tone plays at full volume and the volume comes back after it.
	 */
	@Test
	public void alarmTypeDurationAndVolumeRules() {
		GeneralSettings settings = openSettings();
		tap(settings, "alarmDuration");
		// Duration item 4, the "until stopped" choice this test relies on.
		pick(4);
		// One tap turns the switch on, since it starts off.
		tap(settings, "alarmVolume");
		assertTrue(prefs().getBoolean("alarmVolume", false));
		AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is the level the alarm must restore after it stops.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		Basic.playAlarm();
		// No alarm type was picked here, and the default vibrates not at all.
		assertNull(shadowOf((Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(lastPlayer().isReallyPlaying());
		AudioPlayer.stop();
		assertFalse(lastPlayer().isReallyPlaying());
		// The volume returns to the 3 set before the alarm.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** An alarm coming while another sounds at full volume keeps the volume to come back to. */
	@Test
	public void secondAlarmKeepsTheVolumeToComeBack() {
		GeneralSettings settings = openSettings();
		tap(settings, "alarmVolume");
		AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Basic.playAlarm();
		// The second alarm starts while the volume is already at maximum. It must not record that
		// maximum as the level to restore.
		Basic.playAlarm();
		AudioPlayer.stop();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** An alarm stopped by hand: the end of its time leaves the next alarm sounding. */
	@Test
	public void stoppedAlarmsTimeLeavesTheNextAlarm() {
		CloudRun.signedIn(SUE);
		Basic.playAlarm();
		// The first alarm is stopped 2 s in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AudioPlayer.stop();
		Basic.playAlarm();
		// Six seconds in, the second alarm has run 4 s. It must still play, so a timer left by the
		// first alarm must not end it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(lastPlayer().isReallyPlaying());
	}

	/** A tone tapped while one alarm sounds and another waits is the tone that plays. */
	@Test
	public void tappedTonePlaysOverWaitingAlarm() {
		GeneralSettings settings = openSettings();
		Basic.playAlarm();
		Basic.playAlarm();
		tap(settings, "alarmTone");
		pick(2);
		// The tapped tone's preview is the newest player, and it plays over the queued alarm.
		assertTrue(lastPlayer().isReallyPlaying());
	}

	/** An alarm whose tone can't be read leaves the next alarm free to sound. */
	@Test
	public void alarmSoundsAfterAToneThatCannotBeRead() {
		CloudRun.signedIn(SUE);
		// Makes the chime, tone 2, fail to load.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), raw("alarm_chime")), new IOException("unreadable"));
		prefs().edit().putInt("alarmTone", 2).commit();
		Basic.playAlarm();
		// Tone 0, the default, is readable.
		prefs().edit().putInt("alarmTone", 0).commit();
		Basic.playAlarm();
		assertTrue(lastPlayer().isReallyPlaying());
	}

	/**
	 * Angel mode: turning it off asks first; "yes, keep it" leaves it on, "no" stops the beacon
	 * scanner and stores off; turning it on starts the scanner and stores on.
	 */
	@Test
	public void angelModeStartsAndStopsBeaconScanner() {
		GeneralSettings settings = openSettings();
		SwitchPreference angel = (SwitchPreference) pref(settings, "angelMode");
		assertTrue(angel.isChecked());
		// Cleared, so only the services started or stopped by the taps below are seen.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		tap(settings, "angelMode");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.prompt_message_angelMode), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(angel.isChecked());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		// Keeping angel mode writes nothing: the switch shows on with no stored key.
		assertFalse(prefs().contains("angelMode"));

		tap(settings, "angelMode");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(angel.isChecked());
		assertEquals(BeaconScanner.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The true default means only a stored false passes.
		assertFalse(prefs().getBoolean("angelMode", true));

		tap(settings, "angelMode");
		// Turning it on asks nothing first.
		assertTrue(angel.isChecked());
		assertEquals(BeaconScanner.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(prefs().getBoolean("angelMode", false));
	}

	/** Settings coming back (another screen over it, then gone) keeps its list as it was. */
	@Test
	public void listKeepsItsRowsWhenSettingsComesBack() {
		ActivityController<GeneralSettings> settings = CloudRun.openSettings(CloudRun.signedInController(SUE));
		int rows = fragment(settings.get()).getPreferenceScreen().getPreferenceCount();
		// Two pause-resume rounds. An unchanged count shows a resume does not add the preferences
		// again.
		settings.pause().resume().pause().resume();
		assertEquals(rows, fragment(settings.get()).getPreferenceScreen().getPreferenceCount());
	}

	/** The first tone, picked after another one was stored, is stored and shown in its place. */
	@Test
	public void firstToneCanBeChosenAgain() {
		GeneralSettings settings = openSettings();
		tap(settings, "alarmTone");
		pick(3);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, prefs().getInt("alarmTone", 0));
		tap(settings, "alarmTone");
		pick(0);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The default of 3 means the 0 must have been stored, not merely left out.
		assertEquals(0, prefs().getInt("alarmTone", 3));
		assertEquals("Default", pref(settings, "alarmTone").getSummary().toString());
	}
}
