package com.norrarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.providers.AppLog;
import com.norrarix.resources.SyncFiles;
import com.norrarix.resources.User;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.AppLogs;
import com.norrarix.tablegateways.DTags;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbTableGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sync jobs: change log upload (J9), download after sign-in (J10), file upload and queued
 * download (J11); and their rules: the change-log encoding as the download applies it, the sent marking.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private static final String ANN = "ann@example.com";
	private static final String BOB = "bob@example.com";

	private CloudServer server;
	private Main main;

	@Before
	public void setUp() throws Exception {
		// The server must run before Main is built, since the sign-up and sign-in below talk to
		// it.
		server = CloudRun.startServer();
		main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, ANN);
		CloudRun.signIn(main, auth, ANN, CloudRun.PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A profile that lets helpers be added, already uploaded; then Bob added from the SOS tab's helper list. */
	private void addBobAsHelper() {
		CloudRun.saveProfile("Ann", "Please help", "ann-photo");
		CloudRun.sync();
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		CloudRun.addHelper(main, "Bob", BOB, "5550001234");
	}

	/** J9: a helper added through the form is logged, the log asks for a sync, the upload reaches the server and marks it sent. */
	@Test
	public void loggedWriteIsUploadedAndMarkedSent() {
		// Taken before the helper is added, so the later check proves the logged write asked for a
		// sync, not the sign-in in setUp.
		int syncRequests = ShadowContentResolver.getStatus(Application.getAccount(), AppLog.Contract.AUTHORITY).syncRequests;
		addBobAsHelper();

		Cursor unsent = new AppLogs().fetchAllUnsent();
		// One row only: the profile saved in addBobAsHelper was already sent, so just the helper
		// write is left.
		assertEquals(1, unsent.getCount());
		assertEquals(Helps.TABLE_NAME, unsent.getString(unsent.getColumnIndex(AppLogs.COL_TBL_NAME)));
		long logId = unsent.getLong(unsent.getColumnIndex(AppLogs._ID));
		assertTrue(ShadowContentResolver.getStatus(Application.getAccount(), AppLog.Contract.AUTHORITY).syncRequests > syncRequests);

		SyncResult result = CloudRun.sync();

		assertFalse(result.hasError());
		// One insert counted for the one uploaded log row.
		assertEquals(1, result.stats.numInserts);
		Cursor sent = new AppLogs().fetch(logId);
		assertEquals(AppLogs.DATA_STATUS_SENT, sent.getString(sent.getColumnIndex(AppLogs.COL_STATUS)));
		List<Map<String, String>> helpers = server.rows(ANN, Helps.TABLE_NAME);
		assertEquals(1, helpers.size());
		assertEquals(BOB, helpers.get(0).get("h_email"));
		assertEquals("5550001234", helpers.get(0).get("mobile_number"));
	}

	/**
	 * J10: signed out (the local database gone) and signed in again, as a second device would,
	 * the account's rows come back from the server, and restoring them logs nothing to send back.
	 */
	@Test
	public void signInRestoresUploadedRows() {
		addBobAsHelper();
		CloudRun.sync();

		// The sign-in builds a new Main, so the field is replaced and later steps use the live
		// activity.
		main = CloudRun.switchAccount(main, ANN);

		Cursor helpers = new Helps().fetchAllHelpers();
		assertEquals(1, helpers.getCount());
		helpers.moveToFirst();
		assertEquals(BOB, helpers.getString(helpers.getColumnIndex("h_email")));
		assertEquals("Bob", helpers.getString(helpers.getColumnIndex("nickname")));
		assertEquals("Please help", new Users().fetchColByUsername(ANN, Users.COL_SOS_MESSAGE));
		// Restoring writes no change-log rows; otherwise the next sync would send the downloaded
		// rows straight back.
		assertEquals(0, new AppLogs().fetchAllUnsent().getCount());
	}

	/** J10: a restored SOS message holding the word "error" is data, and the download brings it. */
	@Test
	public void downloadKeepsTextHoldingError() {
		CloudRun.saveProfile("Ann", "Call me if you see an error", "ann-photo");
		CloudRun.sync();

		main = CloudRun.switchAccount(main, ANN);

		assertEquals("Call me if you see an error", new Users().fetchColByUsername(ANN, Users.COL_SOS_MESSAGE));
	}

	/** J11: a profile photo uploaded, its local copy deleted, then fetched back through the download queue. */
	@Test
	public void uploadedFileDownloadsThroughQueue() throws Exception {
		String name = ANN + "image1";
		// Bytes follow i * 31, which repeats every 256 bytes (byte 1 is 31, byte 9 is 279 - 256 =
		// 23), so a cut or shifted transfer fails the byte compare.
		byte[] photo = new byte[3000];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 31);
		}
		File file = Device.getStorageDir(name);
		Files.write(file.toPath(), photo);

		AtomicInteger uploaded = new AtomicInteger();
		SyncFiles.Upload(name, new AsyncTask.CompleteListener() {
			@Override
			public void onTaskSuccessful(Resource resource) {
				uploaded.set(1);
			}

			@Override
			public void onTaskError(com.norrarix.resources.Error resourceErr) {
				uploaded.set(-1);
			}
		}, resource -> uploaded.set(-1));
		// The upload finishes off the test thread; waiting on the flag leaving 0 covers success
		// and failure alike.
		CloudRun.waitFor(() -> uploaded.get() != 0);
		assertEquals(1, uploaded.get());
		assertArrayEquals(photo, server.file(name));

		assertTrue(file.delete());
		AtomicInteger downloaded = new AtomicInteger();
		new QueueDownloader().downloadFile(new QueueDownloader.FileProperties(name, new QueueDownloader.FileProperties.OnFileDownload() {
			@Override
			public void onDownload() {
				downloaded.set(1);
			}

			@Override
			public void onFail() {
				downloaded.set(-1);
			}
		}));
		CloudRun.waitFor(() -> downloaded.get() != 0);
		assertEquals(1, downloaded.get());
		assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
		// Only the plain file may remain after the download; no file with ".enc" added to its path
		// is left beside it.
		assertFalse(new File(file.getPath() + ".enc").exists());
	}

	/** J9: a sighting updated by a where clause is logged with that clause's row as the conditions. */
	@Test
	public void sightingUpdateLogsItsRow() {
		ContentValues sighting = new ContentValues();
		sighting.put(DTags.COL_AIRPAIR, "3210");
		new DTags().insertSilent(sighting);
		sighting.clear();
		sighting.put(DTags.COL_STATUS, DTags.STATUS_SILENT);
		// Updated by a where clause, not by id; the log must still carry the matched row, airpair
		// "3210", as its conditions.
		new DTags().update(sighting, DTags.COL_AIRPAIR + " = ?", new String[] { "3210" });

		Cursor unsent = new AppLogs().fetchAllUnsent();
		assertEquals(DTags.TABLE_NAME, unsent.getString(unsent.getColumnIndex(AppLogs.COL_TBL_NAME)));
		assertEquals("3210", AppLogHandler.decode(unsent.getString(unsent.getColumnIndex(AppLogs.COL_CONDITIONS))).get(DTags.COL_AIRPAIR));
	}

	/** The change log's own encoding of a row whose server copy has a column the local table lacks. */
	public static class ProfileLog implements DbTableGateway.TableLog {
		public String email = ANN;
		public String firstname = "Ann \"the first\"";
		public String nickname = "Annie";
	}

	/**
	 * A change-log row goes out encoded and comes back decoded on download; only the local
	 * table's columns are kept, so a server column the app lacks does not stop the restore.
	 */
	@Test
	public void downloadKeepsOnlyTableColumns() {
		ContentValues log = new ContentValues();
		log.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_UPDATE);
		log.put(AppLogs.COL_TBL_NAME, Users.TABLE_NAME);
		log.put(AppLogs.COL_VALUES, AppLogHandler.encode(new ProfileLog()));
		User.LogConditions conditions = new User.LogConditions();
		conditions.email = ANN;
		log.put(AppLogs.COL_CONDITIONS, AppLogHandler.encode(conditions));
		// The observer is handed a built log row directly, so it is logged as the app logs one,
		// with no local table write first.
		new AppLogHandler.AppLogObserver().update(null, log);
		CloudRun.sync();
		// The server keeps every column it was sent, nickname included; the restore below must
		// still bring firstname back.
		assertEquals("Annie", server.rows(ANN, Users.TABLE_NAME).get(0).get("nickname"));

		main = CloudRun.switchAccount(main, ANN);

		assertEquals("Ann \"the first\"", new Users().fetchColByUsername(ANN, Users.COL_FNAME));
	}

	/**
	 * Upload outcomes: with the server unreachable, or the token expired (answered with an error,
	 * which refreshes the token), the rows stay unsent; the next sync sends them.
	 */
	@Test
	public void failedUploadLeavesRowsUnsent() throws Exception {
		CloudRun.saveProfile("Ann", "Please help", "ann-photo");

		// With the server down the upload counts one IO exception and marks nothing sent.
		server.stop();
		SyncResult failed = CloudRun.sync();
		assertEquals(1, failed.stats.numIoExceptions);
		assertEquals(1, new AppLogs().fetchAllUnsent().getCount());

		server.start();
		// With the token expired the server answers with an error, counted as one parse exception;
		// the token is refreshed in the background.
		server.expireAccessTokens(ANN);
		// Kept to see the refresh: the wait below ends only when the stored token differs.
		String expired = Application.getAccessToken();
		SyncResult refused = CloudRun.sync();
		assertEquals(1, refused.stats.numParseExceptions);
		assertEquals(1, new AppLogs().fetchAllUnsent().getCount());
		CloudRun.waitFor(() -> !expired.equals(Application.getAccessToken()));

		assertFalse(CloudRun.sync().hasError());
		assertEquals(0, new AppLogs().fetchAllUnsent().getCount());
		assertEquals("Please help", server.rows(ANN, Users.TABLE_NAME).get(0).get("sos_message"));
	}

	/** J9: a change logged while the upload is on its way is not marked sent with it; the next sync sends it. */
	@Test
	public void logWrittenDuringUploadStaysUnsent() throws Exception {
		CloudRun.saveProfile("Ann", "Please help", "ann-photo");
		Thread upload = CloudRun.startSync(new SyncResult());
		// Polls up to 2000 times 10 ms, 20 s, until the server holds the first message, so the
		// second save comes while the upload thread may still be running.
		for (int i = 0; i < 2000 && !"Please help".equals(server.rows(ANN, Users.TABLE_NAME).get(0).get("sos_message")); i++) {
			Thread.sleep(10);
		}
		CloudRun.saveProfile("Ann", "Call me", "ann-photo");
		CloudRun.waitFor(() -> !upload.isAlive());
		// Exactly one unsent row, the second save: marking sent covers only the rows that upload
		// sent.
		assertEquals(1, new AppLogs().fetchAllUnsent().getCount());

		CloudRun.sync();
		assertEquals("Call me", server.rows(ANN, Users.TABLE_NAME).get(0).get("sos_message"));
	}
}
