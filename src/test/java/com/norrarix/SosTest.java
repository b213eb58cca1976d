package com.norrarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrarix.activities.Main;
import com.norrarix.fragments.HelpeeList;
import com.norrarix.fragments.HelperList;
import com.norrarix.fragments.Profile;
import com.norrarix.fragments.SosControl;
import com.norrarix.providers.AppLog;
import com.norrarix.resources.SosNotification;
import com.norrarix.server.CloudServer;
import com.norrarix.services.ARReporter;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.SosController;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.Device;
import com.norrarix.utils.StaticGMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J35-J37: SOS control, the helper's SOS list, the SOS map and history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosTest.MicRecorder.class)
public class SosTest {

	private static final String SUE = "sue@example.com";
	private static final String HAL = "hal@example.com";
	private static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";

	/**
	 * The phone's recorder as Robolectric's shadow keeps it, plus what the device does at the end
	 * of a recording with a maximum duration: once that time has passed on the main looper's
	 * clock it has written what the (silent) microphone gave, 8 kHz 16-bit samples of zero, and
	 * reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
	 */
	@Implements(MediaRecorder.class)
	public static class MicRecorder extends ShadowMediaRecorder {
		/**
		 * Volatile because tests poll these fields through CloudRun.waitFor, and writes from any
		 * thread must be visible to that poll.
		 */
		static volatile MicRecorder started;
		/** Set while another app holds the microphone: start fails as the device's does, and the refused recorder is kept. */
		static volatile boolean micTaken;
		static volatile MicRecorder refused;
		@RealObject
		private MediaRecorder recorder;

		@Implementation
		@Override
		protected void start() {
			if (micTaken) {
				// Kept so a test can check afterwards that the app released the recorder whose
				// start failed.
				refused = this;
				throw new RuntimeException("start failed.");
			}
			super.start();
			if (getMaxDuration() > 0) {
				// Posted on the main looper, so the recording ends only when a test advances that
				// looper's clock past the maximum duration.
				new Handler(Looper.getMainLooper()).postDelayed(this::maxDurationReached, getMaxDuration());
			}
			// told last, so a test that sees it can count on the end of the recording being timed
			started = this;
		}

		private void maxDurationReached() {
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				// 8 kHz of 16-bit samples is 8 samples of 2 bytes per millisecond, so 16 bytes per
				// millisecond; the 10000 ms maximum gives 160000 zero bytes.
				out.write(new byte[getMaxDuration() * 16]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		}
	}

	private CloudServer server;
	/** The name of the recording sendSos made. */
	private String recording;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		// These fields are static and outlive a test. Without the reset, a recorder from an
		// earlier test would satisfy the wait at once, or a taken microphone would carry over.
		MicRecorder.started = null;
		MicRecorder.micTaken = false;
	}

	@After
	public void tearDown() {
		server.stop();
		CloudRun.closeApp();
	}

	/** The next service the app started of this class, skipping others. */
	private static Intent nextStarted(Class<?> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each call consumes one started intent, so the intents skipped here are gone for later
		// calls.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * True as soon as any app log row names the table. Tests use this to wait until the row has
	 * been written before syncing.
	 */
	private static boolean hasUnsentLog(String table) {
		try (Cursor logs = RuntimeEnvironment.getApplication().getContentResolver().query(AppLog.Contract.CONTENT_URI, null, null, null, null)) {
			for (boolean row = logs.moveToFirst(); row; row = logs.moveToNext()) {
				if (table.equals(logs.getString(logs.getColumnIndex("table_name")))) {
					return true;
				}
			}
			return false;
		}
	}

	/** Sue's SOS control, opened from the SOS tab's menu. */
	private static SosControl openSosControl(Main main) {
		// Tab 1 is the SOS tab; the trigger item is in its menu.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(main).clickMenuItem(R.id.sos_triggerSos));
		shadowOf(Looper.getMainLooper()).idle();
		return (SosControl) main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Sue, with an accepted helper and her name and SOS message in her profile, turns SOS on: the
	 * SOS service runs, an activity event brings a location, the 10-second recording is uploaded
	 * and the sos row synced; then she turns it off. Returns her Main; the recording's name is kept.
	 */
	private ActivityController<Main> sendSos() {
		ActivityController<Main> main = CloudRun.withAcceptedHelper(SUE, HAL);
		CloudRun.saveProfile("Sue", "Help me please", "sue-photo");
		// The location service must run before a location is simulated, or no one listens for the
		// fix.
		Robolectric.buildService(LocationWatch.class).create().startCommand(0, 1);
		SosControl control = openSosControl(main.get());

		control.getView().findViewById(R.id.btriggerSos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sos = nextStarted(SosController.class);
		assertNotNull(sos);
		// Started by hand with the intent the app sent; the foreground notification shows the
		// service took the start.
		ServiceController<SosController> service = Robolectric.buildService(SosController.class, sos).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertEquals(View.VISIBLE, control.getView().findViewById(R.id.timerLayout).getVisibility());

		// the device detects an activity and sends it where the app asked for activity updates
		Intent detected = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, DetectedActivity.ON_FOOT)
				.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90);
		try {
			// The pending intent is the one the app registered for activity updates; sending it
			// starts ARReporter.
			ActivityRecognition.ActivityRecognitionApi.getPendingIntent().send(main.get(), 0, detected);
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// The intent service is run by hand with the intent the pending intent started.
		Robolectric.buildIntentService(ARReporter.class, nextStarted(ARReporter.class)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		// An accuracy of 12 m is closer than 100 m, so the fix is taken and the recording starts.
		CloudRun.simulateLocation(59.3293, 18.0686, 12);
		CloudRun.waitFor(() -> MicRecorder.started != null);
		MicRecorder recorder = MicRecorder.started;
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(10000, recorder.getMaxDuration());
		// Only the file name is kept, because after the account switch the path is rebuilt through
		// Device.getStorageDir.
		recording = new File(recorder.getOutputPath()).getName();
		assertEquals(Device.getStorageDir(recording).getPath(), recorder.getOutputPath());

		// Advancing 10 s fires MicRecorder's end of recording, which writes the file and reports
		// the maximum duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Waits for the sos row before syncing; a sync before it would send nothing.
		CloudRun.waitFor(() -> hasUnsentLog("sos"));
		CloudRun.sync();

		// off
		control.getView().findViewById(R.id.timerBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SosController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Robolectric does not destroy a stopped service, so it is destroyed here to match the
		// stop just checked.
		service.destroy();
		assertEquals(View.INVISIBLE, control.getView().findViewById(R.id.timerLayout).getVisibility());
		return main;
	}

	/**
	 * J35: with an accepted helper and GPS on, the trigger turns SOS on; an activity event leads to
	 * a location, a 10-second recording, its upload and an sos row that syncs; off stops it.
	 */
	@Test
	public void sosOnRecordsUploadsAndSyncs() throws Exception {
		sendSos();

		List<Map<String, String>> rows = server.rows(SUE, "sos");
		assertEquals(1, rows.size());
		JsonObject data = JsonParser.parseString(rows.get(0).get("data")).getAsJsonObject();
		assertEquals(59.3293, data.get("lat").getAsDouble(), 1e-9);
		assertEquals(18.0686, data.get("lng").getAsDouble(), 1e-9);
		assertEquals(recording, data.get("recfilename").getAsString());
		// The server must hold the same bytes the recorder wrote.
		assertArrayEquals(Files.readAllBytes(Device.getStorageDir(recording).toPath()), server.file(recording));
	}

	/**
	 * Sends Sue's SOS, then Hal takes the phone (another phone: no copy of Sue's recording) and his
	 * app is in front when the type 3 push comes; returns Hal's Main once the push is handled.
	 */
	private ActivityController<Main> halAfterPush() {
		ActivityController<Main> main = CloudRun.switchAccount(sendSos(), HAL);
		// Deleting Sue's file makes the phone behave as Hal's phone, which never had the
		// recording.
		assertTrue(Device.getStorageDir(recording).delete());
		CloudRun.pushFetched(main.get(), "3");
		return main;
	}

	private static ListView openSosList(Main main) {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.sosNotificationList);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Drags the list's first row sideways across most of the list. */
	private static void swipeFirstRow(ListView list) {
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Starts at x = 10 and ends at 80% of the width, in two moves, so the list sees a drag and
		// not a tap.
		float[] xs = { 10, list.getWidth() * 0.3f, list.getWidth() * 0.8f };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xs[1], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, xs[2], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, xs[2], y, 0));
		// A second of looper time lets the work the swipe posts with a delay run before the test
		// checks the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A notification row as the app stores a fetched one. */
	private static void notificationRow(String sender, int status, String data) {
		ContentValues row = new ContentValues();
		row.put("sender", sender);
		row.put("type", 3);
		row.put("status", status);
		row.put("time", "1000");
		row.put("data", data);
		new GcmNotifications().insertSilent(row);
	}

	/**
	 * J36: Hal's phone, after the type 3 push, lists Sue's SOS by sender with her name and message;
	 * a swipe dismisses it (the list lets go of its rows) and undo brings it back, but not an
	 * alert of hers dismissed before.
	 */
	@Test
	public void helperListsSosAfterPush() {
		ActivityController<Main> main = halAfterPush();
		ListView list = openSosList(main.get());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Sue", text(list.getChildAt(0), R.id.senderNameLabel));
		assertEquals("Help me please", text(list.getChildAt(0), R.id.senderMessageLabel));
		Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
		// Query arguments for sender and status "1", used after undo to count only Sue's live
		// alert.
		String[] sue = { shown.getString(shown.getColumnIndex("sender")), "1" };
		// A status-0 row for the same sender; undo must not count it, so the count below stays 1.
		notificationRow(sue[0], 0, "{|tname|:|Sue|}");

		swipeFirstRow(list);
		assertEquals(0, list.getAdapter().getCount());
		// The swipe swaps the adapter's cursor; the old one must be closed, not leaked.
		assertTrue(shown.isClosed());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.sosNoitem).getVisibility());
		// Undo is a button in the popup window the swipe left on screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.undoButton).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, new GcmNotifications().fetch("sender = ? AND status = ?", sue).getCount());
	}

	/** A row view that the list reuses for another sender without a stored photo drops Sue's photo. */
	@Test
	public void sosRowReusedForAnotherSenderDropsPhoto() throws Exception {
		ActivityController<Main> main = halAfterPush();
		// A 4x4 PNG at Sue's thumbnail path, so her row shows a stored photo.
		try (FileOutputStream out = new FileOutputStream(Device.getStorageDir(new Helps().getThumbPic(SUE)))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A second sender with no thumbnail file, which takes position 1 in the list.
		notificationRow("99", 1, "{|tname|:|Ann|,|temail|:|ann@example.com|}");
		ListView list = openSosList(main.get());
		ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.thumbnail);
		Drawable sues = photo.getDrawable();
		// Passing Sue's row as the convert view makes the adapter reuse it for position 1.
		list.getAdapter().getView(1, list.getChildAt(0), list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann", text(list.getChildAt(0), R.id.senderNameLabel));
		// A drawable still the same object would mean Sue's photo stayed on Ann's row.
		assertNotSame(sues, photo.getDrawable());
	}

	/** The SOS tab's menu item opens SOS control; its popup opens helpees, helpers and profile. */
	@Test
	public void sosListMenuAndPopupOpenScreens() {
		Main main = CloudRun.signedIn(SUE);
		openSosList(main);
		assertTrue(shadowOf(main).clickMenuItem(R.id.sos_triggerSos));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SosControl);

		CloudRun.openSosScreen(main, R.id.sos_helpeelist);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelpeeList);
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperList);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Profile);
	}

	/**
	 * J37: a tap on the SOS opens its map: a marker at the SOS position, an info window with name,
	 * time and message; the recording, fetched meanwhile, plays from the info window. The menu opens
	 * Sue's SOS history, whose row downloads the recording and then plays it; a long press copies
	 * the coordinates or opens them on a map.
	 */
	@Test
	public void sosMapAndHistory() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener collects every player the app creates, so the last one is the one just
		// used.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<Main> main = halAfterPush();
		ListView list = openSosList(main.get());
		Cursor sos = (Cursor) list.getAdapter().getItem(0);
		assertEquals(recording, AppLogHandler.decode(sos.getString(sos.getColumnIndex("data"))).get("recfilename"));
		// ShadowMediaPlayer needs media info for a data source before it can play it: 10000 ms
		// long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.getStorageDir(recording).getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		shadowOf(Looper.getMainLooper()).idle();
		StaticGMap map = (StaticGMap) main.get().getFragmentManager().findFragmentById(R.id.mapLayout);
		Marker marker = map.getMap().getMarkers().get(0);
		assertEquals(59.3293, marker.getPosition().latitude, 1e-9);
		assertEquals(18.0686, marker.getPosition().longitude, 1e-9);
		assertTrue(marker.isInfoWindowShown());
		assertEquals("Sue", text(marker.getInfoWindow(), R.id.senderNameLabel));
		assertEquals("Help me please", text(marker.getInfoWindow(), R.id.senderMessageLabel));
		assertEquals(Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.parseLong(sos.getString(sos.getColumnIndex("time")))),
				text(marker.getInfoWindow(), R.id.senderTimeLabel));

		// The recording is fetched in the background after the push; playing before it exists
		// would find no file.
		CloudRun.waitFor(() -> Device.getStorageDir(recording).exists());
		map.getMap().getOnInfoWindowClickListener().onInfoWindowClick(marker);
		assertEquals(DataSource.toDataSource(Device.getStorageDir(recording).getPath()), players.get(players.size() - 1).getDataSource());
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
		// Stopped so the next player the history creates is the newest in the list.
		AudioPlayer.stop();

		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.sos_allSosList));
		shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView) main.get().findViewById(R.id.sosHistoryList);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("GPS(59.3293, 18.0686)", text(history.getChildAt(0), R.id.senderLocationLabel));
		// with the phone's copy removed again, the history row downloads the recording before playing
		assertTrue(Device.getStorageDir(recording).delete());
		// The count before the tap; the wait below needs a player newer than this.
		int before = players.size();
		history.getChildAt(0).findViewById(R.id.playIcon).performClick();
		CloudRun.waitFor(() -> players.size() > before && players.get(players.size() - 1).isReallyPlaying());
		assertArrayEquals(server.file(recording), Files.readAllBytes(Device.getStorageDir(recording).toPath()));
		// played to its end, the player is released
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The 10000 ms duration set above has passed, so the player completed and the app released
		// it.
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

		// Each long press opens a fresh action mode, whose menu item is run directly.
		longPressFirstRow(history, main.get()).getMenu().performIdentifierAction(R.id.sos_copyclipboard, 0);
		ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("59.3293,18.0686", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPressFirstRow(history, main.get()).getMenu().performIdentifierAction(R.id.sos_gmap, 0);
		Intent mapApp = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mapApp.getAction());
		assertEquals("http://maps.google.com/maps?q=59.3293,18.0686", mapApp.getDataString());
	}

	/** J37: an SOS that Sue sends again while Hal's history of her alerts is open shows there once it resumes. */
	@Test
	public void historyListsSosFetchedOnResume() {
		ActivityController<Main> main = halAfterPush();
		ListView list = openSosList(main.get());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.sos_allSosList));
		shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView) main.get().findViewById(R.id.sosHistoryList);
		// The cursor shown before resume; it must be closed once the list is refilled.
		Cursor first = ((CursorAdapter) history.getAdapter()).getCursor();
		SosNotification.LogValues again = new SosNotification.LogValues();
		again.data = again.new NotificationData();
		again.data.time = System.currentTimeMillis();
		CloudRun.upload(SUE, "sos", again);

		// Pausing and resuming is what makes the history fetch again.
		main.pause().resume();
		CloudRun.waitFor(() -> history.getAdapter().getCount() == 2);
		assertTrue(first.isClosed());
	}

	/** A helper row as the helper's acceptance leaves it on the sender's phone. */
	private static void acceptedHelperRow() {
		ContentValues helper = new ContentValues();
		helper.put("nickname", "Hal");
		helper.put("h_email", HAL);
		helper.put("t_email", SUE);
		helper.put("type", 2);
		helper.put("status", 1);
		new Helps().insertSilent(helper);
	}

	/**
	 * The trigger needs an accepted helper (else an alert, and opening the screen toasts it) and GPS
	 * (else a prompt whose OK opens the location settings); neither case turns SOS on.
	 */
	@Test
	public void triggerNeedsAcceptedHelperAndGps() {
		Main main = CloudRun.signedIn(SUE);
		SosControl control = openSosControl(main);
		// Opening SOS control without an accepted helper already toasts this.
		assertEquals(main.getString(R.string.toast_info_noAcceptedHelperExist), ShadowToast.getTextOfLatestToast());
		control.getView().findViewById(R.id.btriggerSos).performClick();
		CloudRun.waitForAlert(R.string.toast_info_noAcceptedHelperExist);
		assertNull(nextStarted(SosController.class));

		acceptedHelperRow();
		// With GPS off and a helper present, the trigger must stop at the prompt.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		control.getView().findViewById(R.id.btriggerSos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.prompt_message_locationDisabled), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK opens the system's location settings, and SOS stays off.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(nextStarted(SosController.class));
		assertEquals(View.INVISIBLE, control.getView().findViewById(R.id.timerLayout).getVisibility());
	}

	/**
	 * J35: SOS control opened again while SOS runs syncs with the running service once its view
	 * exists: the service is stopped and the screen shows SOS off.
	 */
	@Test
	public void sosControlReopenedWhileSosRunsSyncsWithService() {
		Main main = CloudRun.signedIn(SUE);
		acceptedHelperRow();
		openSosControl(main).getView().findViewById(R.id.btriggerSos).performClick();
		CloudRun.runService(SosController.class);
		// Leaves SOS control so that opening it again builds a new view with SOS running.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		SosControl control = openSosControl(main);
		// The new view finds the running service and stops it.
		assertEquals(SosController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.INVISIBLE, control.getView().findViewById(R.id.timerLayout).getVisibility());
	}

	/** J35: turning SOS off removes the activity updates that turning it on asked for. */
	@Test
	public void sosOffRemovesActivityUpdates() {
		Main main = CloudRun.signedIn(SUE);
		acceptedHelperRow();
		SosControl control = openSosControl(main);
		control.getView().findViewById(R.id.btriggerSos).performClick();
		// Turning SOS on registers the pending intent; turning it off must remove it, leaving
		// none.
		assertNotNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
		control.getView().findViewById(R.id.timerBtn).performClick();
		assertNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
	}

	/** A tab chosen while SOS control is stacked over the SOS list shows that tab's screen alone. */
	@Test
	public void tabChosenOverSosControlShowsAlone() {
		Main main = CloudRun.signedIn(SUE);
		SosControl control = openSosControl(main);
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The stacked SOS control must be removed, not merely covered, leaving one child in the
		// frame.
		assertFalse(control.isAdded());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.content_frame)).getChildCount());
	}

	/**
	 * The SOS me item of a paired tag opens SOS control watching that tag: the 15-minute timer
	 * counts down and the watched tag's disconnect (not another tag's) turns SOS on at once, once; the
	 * 30-minute timer turns it on when it runs out.
	 */
	@Test
	public void timersCountDownAndWatchedTagDisconnectTriggersSos() {
		Main main = CloudRun.signedIn(SUE);
		acceptedHelperRow();
		ContentValues tag = new ContentValues();
		// A Belonging tag that is active with the watched address; SOS me is offered only through
		// this row.
		tag.put("app_tag_id", 1);
		tag.put("mac_address", TAG_ADDRESS);
		tag.put("tag_name", "Keys");
		tag.put("tag_type", "Belonging");
		tag.put("tag_function", 1);
		tag.put("is_active", 1);
		new Tags().insertSilent(tag);
		CloudRun.onTop(main);
		// The Bluetooth service must run for the watched tag's disconnects to reach SOS control.
		Robolectric.buildService(BluetoothLe.class).create().startCommand(0, 1);
		// back on Home, which lists the tags again
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		CloudRun.contextItem((ListView) main.findViewById(R.id.tagList), 0, R.id.tag_sosMe);
		SosControl control = (SosControl) main.getFragmentManager().findFragmentById(R.id.content_frame);
		TextView timer = (TextView) control.getView().findViewById(R.id.timerText);

		control.getView().findViewById(R.id.t15minTimer).performClick();
		assertEquals("15:00", timer.getText().toString());
		assertEquals(View.VISIBLE, control.getView().findViewById(R.id.timerLayout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The countdown drops one second per second of looper time: 15:00, 14:59, 14:58.
		assertEquals("14:59", timer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("14:58", timer.getText().toString());
		// A disconnect from an address other than the watched one must not start SOS.
		main.sendBroadcast(disconnected("AA:BB:CC:DD:EE:99"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted(SosController.class));
		main.sendBroadcast(disconnected(TAG_ADDRESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(nextStarted(SosController.class));
		// Five more seconds must not start SOS a second time; the timer reads 00:00 once it has
		// fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(nextStarted(SosController.class));
		assertEquals("00:00", timer.getText().toString());
		control.getView().findViewById(R.id.timerBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so the 30-minute check sees only starts from that timer.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		control.getView().findViewById(R.id.t30minTimer).performClick();
		assertEquals("30:00", timer.getText().toString());
		// After 29 minutes SOS is still off; 2 more minutes, 31 in all, pass the 30-minute mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertNull(nextStarted(SosController.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNotNull(nextStarted(SosController.class));
		assertEquals("00:00", timer.getText().toString());
		control.getView().findViewById(R.id.timerBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * While SOS runs, activity events ask for a location only now and then: the first, then every
	 * fifth within a minute; a fix asked for is taken only when it is closer than 100 m.
	 */
	@Test
	public void sosAsksLocationForEveryFifthActivityAndTakesAccurateFix() {
		Main main = sosRunning();
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Activity 1 asks for a location; activities 2 to 5 do not; activity 6 is the fifth after
		// the first within a minute and asks again, so listeners go 1, 1, 1, 1, 1, 2.
		for (int i = 1; i <= 6; i++) {
			activityDetected(main);
			// each request for a location adds a listener for fixes
			assertEquals(i < 6 ? 1 : 2, shadowOf(locations).getLocationUpdateListeners().size());
		}

		// 500 m is not closer than 100 m, so the fix is rejected.
		CloudRun.simulateLocation(59.3293, 18.0686, 500);
		// a fix taken ends its request
		assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());
		// the next fix, a second later (the updates were asked for at most once a second)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// 40 m is close enough; taking it ends both requests, leaving no listener, and starts the
		// recording.
		CloudRun.simulateLocation(59.3293, 18.0686, 40);
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
		CloudRun.waitFor(() -> MicRecorder.started != null);
	}

	/** Sue signed in, with the location service and the SOS service running. */
	private static Main sosRunning() {
		Main main = CloudRun.signedIn(SUE);
		Robolectric.buildService(LocationWatch.class).create().startCommand(0, 1);
		Robolectric.buildService(SosController.class).create().startCommand(0, 1);
		return main;
	}

	/** The app's activity broadcast, as ARReporter sends it for a detected activity. */
	private static void activityDetected(Main main) {
		// The action and extra names ARReporter broadcasts with; STILL is used here as an activity
		// that needs no movement.
		main.sendBroadcast(new Intent("com.norrarix.services.AR.INTENT_ACTION_AR").putExtra("com.norrarix.services.AR.EXTRAS_ACTIVITYTYPE", DetectedActivity.STILL));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With the microphone taken by another app, the fix taken during SOS still makes the sos row,
	 * marked as without recording ("0"), and the recorder is freed.
	 */
	@Test
	public void sosWithMicrophoneTakenStillSendsPosition() {
		// Set before SOS runs, so the first start of the recorder fails.
		MicRecorder.micTaken = true;
		activityDetected(sosRunning());
		CloudRun.simulateLocation(59.3293, 18.0686, 40);
		CloudRun.waitFor(() -> hasUnsentLog("sos"));
		CloudRun.sync();
		JsonObject data = JsonParser.parseString(server.rows(SUE, "sos").get(0).get("data")).getAsJsonObject();
		// With no recording, the sos row carries "0" in place of a file name.
		assertEquals("0", data.get("recfilename").getAsString());
		// The app must release a recorder whose start failed.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicRecorder.refused.getState());
	}

	private static Intent disconnected(String address) {
		return new Intent("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED")
				.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", 0)
				.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", address);
	}

	/** Long-presses the list's first row; returns the action mode it opens on the action bar. */
	private static ActionMode longPressFirstRow(ListView list, Main main) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		// The long-click listener returns only a boolean, so the action mode is read from the
		// action bar's private mActionMode field.
		return ReflectionHelpers.getField(main.getActionBar(), "mActionMode");
	}
}
