package com.norrarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.activities.Main;
import com.norrarix.fragments.HelperForm;
import com.norrarix.fragments.HelperList;
import com.norrarix.fragments.Profile;
import com.norrarix.fragments.SosControl;
import com.norrarix.fragments.SosList;
import com.norrarix.listeners.AsyncEmptyComplete;
import com.norrarix.listeners.AsyncEmptyFail;
import com.norrarix.resources.SyncFiles;
import com.norrarix.resources.User;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** J38-J40: helpers, helpees and the profile, through their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudRun.FrameworkActivity.class)
public class HelpersTest {

	private static final String SUE = "sue@example.com";
	private static final String HAL = "hal@example.com";

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh service for each test.
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// Closing the app as well leaves no screen or signed-in account for the next test.
		CloudRun.closeApp();
	}

	/**
	 * Taps an options menu item; it must be enabled (CloudRun.pressMenuItem also needs the app to
	 * report the item handled, which add does not when it refuses).
	 */
	private static void tapOption(Activity activity, int id) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		assertTrue(item.isEnabled());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		// Runs the work the selection posted to the main looper, so the fragment switch or alert
		// is in place before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean optionEnabled(Activity activity, int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id).isEnabled();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the SOS list's screen and returns its list once the list's own fetch from the service
	 * has ended: the service answers one request at a time, so holding it lets the test see the
	 * list before and after.
	 */
	private ListView openFetchedList(Main main, int screen, int listId) {
		ListView list;
		Cursor stored;
		// Holding the service's lock stalls the list's fetch, so the cursor read below is the one
		// the list had before the service answered.
		synchronized (server) {
			CloudRun.openSosScreen(main, screen);
			list = (ListView) main.findViewById(listId);
			stored = ((CursorAdapter) list.getAdapter()).getCursor();
		}
		// Compares by identity: the list swaps in a new cursor when its fetch ends, even if the
		// rows are the same.
		CloudRun.waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor() != stored);
		return list;
	}

	/**
	 * Returns a fresh query's cursor left on the matching row, or null when no helper has that
	 * e-mail; an empty table also gives null.
	 */
	private static Cursor helperRow(String email) {
		Cursor row = new Helps().fetchAllHelpers();
		for (boolean more = row.moveToFirst(); more; more = row.moveToNext()) {
			if (email.equals(row.getString(row.getColumnIndex("h_email")))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * J38: with a complete profile, the add image of the empty helper list opens the form; the saved
	 * helper is listed as pending and its row syncs to the service.
	 */
	@Test
	public void addHelperThroughForm() {
		// The profile must be complete before the list's add opens the form.
		Main main = CloudRun.signedIn(SUE);
		CloudRun.saveProfile("Sue", "Help me please", "sue-photo");
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		// With no helpers, the list shows the add image.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperList);
		assertEquals(View.VISIBLE, main.findViewById(R.id.helperadd).getVisibility());
		main.findViewById(R.id.helperadd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperForm);

		CloudRun.typeFocused(main, R.id.helperName, "Hal");
		CloudRun.typeFocused(main, R.id.helperEmail, HAL);
		CloudRun.typeFocused(main, R.id.helperPhoneNumber, "5551234567");
		tapOption(main, R.id.sos_saveHelper);

		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperList);
		ListView helpers = (ListView) main.findViewById(R.id.helpersList);
		assertEquals(1, helpers.getAdapter().getCount());
		assertEquals("Hal", text(helpers.getChildAt(0), R.id.helperNameLabel));
		assertEquals(HAL, text(helpers.getChildAt(0), R.id.helperEmailLabel));
		assertEquals("Pending", text(helpers.getChildAt(0), R.id.helperStatusLabel));
		Cursor row = helperRow(HAL);
		assertEquals(SUE, row.getString(row.getColumnIndex("t_email")));
		// A new helper's row carries action 1 and Sue as the helpee.
		assertEquals(1, row.getInt(row.getColumnIndex("action")));
		assertFalse(CloudRun.sync().hasError());
	}

	/**
	 * Adding needs a complete profile (else an alert, and the list stays); in the form, save is
	 * enabled only by a changed name or a changed valid phone or e-mail, needs every field, and
	 * refuses an e-mail that is already a helper's.
	 */
	@Test
	public void addNeedsCompleteProfileAndFormChecks() {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		tapOption(main, R.id.sos_addHelper);
		CloudRun.waitForAlert(R.string.alert_addHelper_notCompleteProfile);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperList);

		CloudRun.saveProfile("Sue", "Help me please", "sue-photo");
		// Type 2 makes Hal already Sue's helper, so saving him again must hit the helper-exists
		// alert.
		ContentValues existing = new ContentValues();
		existing.put("nickname", "Hal");
		existing.put("h_email", HAL);
		existing.put("t_email", SUE);
		existing.put("type", 2);
		new Helps().insertSilent(existing);
		tapOption(main, R.id.sos_addHelper);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperForm);
		// The form opens with nothing changed, so save starts disabled.
		assertFalse(optionEnabled(main, R.id.sos_saveHelper));
		CloudRun.typeFocused(main, R.id.helperEmail, "hal@example");
		// An e-mail without a dot after the @ does not enable save.
		assertFalse(optionEnabled(main, R.id.sos_saveHelper));
		CloudRun.typeFocused(main, R.id.helperPhoneNumber, "555-12");
		// Nor does a short phone with a dash.
		assertFalse(optionEnabled(main, R.id.sos_saveHelper));
		CloudRun.typeFocused(main, R.id.helperEmail, HAL);
		assertTrue(optionEnabled(main, R.id.sos_saveHelper));

		// Enabled by the e-mail, but the name and phone are still empty, so save refuses.
		tapOption(main, R.id.sos_saveHelper);
		CloudRun.waitForAlert(R.string.alert_addHelper_notCompleteForm);
		CloudRun.typeFocused(main, R.id.helperName, "Hal");
		CloudRun.typeFocused(main, R.id.helperPhoneNumber, "5551234567");
		tapOption(main, R.id.sos_saveHelper);
		CloudRun.waitForAlert(R.string.alert_addHelper_helperExist);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperForm);
		// Only the row inserted above; the refused save stored nothing.
		assertEquals(1, new Helps().fetchAllHelpers().getCount());
	}

	/** Signs Sue in with a complete profile and opens the helper form with the helper list's add item. */
	private static Main openHelperForm() {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.saveProfile("Sue", "Help me please", "sue-photo");
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		tapOption(main, R.id.sos_addHelper);
		return main;
	}

	/** J38: Cancel on the helper form with no field touched (none focused) goes back to the helper list. */
	@Test
	public void helperFormCancelUntouched() {
		Main main = openHelperForm();
		tapOption(main, R.id.sos_cancelHelper);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperList);
	}

	/** J38: with a new name, Save still refuses a malformed e-mail, then a malformed phone, and stores nothing. */
	@Test
	public void helperFormRefusesMalformedEmailOrPhone() {
		Main main = openHelperForm();
		CloudRun.typeFocused(main, R.id.helperName, "Hal");
		CloudRun.typeFocused(main, R.id.helperEmail, "hal@example");
		CloudRun.typeFocused(main, R.id.helperPhoneNumber, "5551234567");
		tapOption(main, R.id.sos_saveHelper);
		CloudRun.waitForAlert(R.string.alert_addHelper_notCompleteForm);
		CloudRun.typeFocused(main, R.id.helperEmail, HAL);
		CloudRun.typeFocused(main, R.id.helperPhoneNumber, "555-12");
		tapOption(main, R.id.sos_saveHelper);
		CloudRun.waitForAlert(R.string.alert_addHelper_notCompleteForm);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelperForm);
		assertEquals(0, new Helps().fetchAllHelpers().getCount());
	}

	/**
	 * A helper's context menu: edit opens the form filled in, and a new e-mail makes the helper
	 * pending again under that e-mail; resend asks again (not offered for an accepted helper);
	 * remove deletes the helper. The changes sync.
	 */
	@Test
	public void editResendRemoveHelper() {
		Main main = CloudRun.signedIn(SUE);
		ContentValues rejected = new ContentValues();
		rejected.put("nickname", "Hal");
		rejected.put("h_email", HAL);
		rejected.put("t_email", SUE);
		rejected.put("mobile_number", "5551234567");
		rejected.put("type", 2);
		rejected.put("status", 2);
		new Helps().insertSilent(rejected);
		// A copy of the rejected row, so only the e-mail and status differ.
		ContentValues accepted = new ContentValues(rejected);
		accepted.put("h_email", "ann@example.com");
		accepted.put("status", 1);
		new Helps().insertSilent(accepted);
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		ListView helpers = (ListView) main.findViewById(R.id.helpersList);
		// Status 2 shows as Rejected.
		assertEquals("Rejected", text(helpers.getChildAt(0), R.id.helperStatusLabel));

		// Row 1 is the accepted helper, for whom resend is not offered.
		assertFalse(CloudRun.contextItems(helpers, 1).contains(R.id.sos_helperResend));

		CloudRun.contextItem(helpers, 0, R.id.sos_helperUpdate);
		assertEquals(HAL, ((EditText) main.findViewById(R.id.helperEmail)).getText().toString());
		CloudRun.typeFocused(main, R.id.helperEmail, "hal.new@example.com");
		tapOption(main, R.id.sos_saveHelper);
		helpers = (ListView) main.findViewById(R.id.helpersList);
		assertEquals("hal.new@example.com", text(helpers.getChildAt(0), R.id.helperEmailLabel));
		assertEquals("Pending", text(helpers.getChildAt(0), R.id.helperStatusLabel));
		// After the e-mail edit the row's action is 2, where a fresh add leaves 1. Each helperRow
		// call runs its own query.
		assertEquals(2, helperRow("hal.new@example.com").getInt(helperRow("hal.new@example.com").getColumnIndex("action")));

		CloudRun.contextItem(helpers, 0, R.id.sos_helperResend);
		// Resend moves the action to 3.
		assertEquals(3, helperRow("hal.new@example.com").getInt(helperRow("hal.new@example.com").getColumnIndex("action")));

		CloudRun.contextItem(helpers, 0, R.id.sos_helperRemove);
		assertNull(helperRow("hal.new@example.com"));
		// Only the accepted helper is left.
		assertEquals(1, helpers.getAdapter().getCount());
		assertFalse(CloudRun.sync().hasError());
	}

	/** The helper list takes each helper's status from the service when it opens. */
	@Test
	public void helperStatusesComeFromService() {
		Main main = CloudRun.withAcceptedHelper(SUE, HAL).get();
		// this phone has not heard of the acceptance yet
		ContentValues pending = new ContentValues();
		pending.put("status", 0);
		new Helps().updateSilent(pending, "h_email = ?", new String[] { HAL });

		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		ListView helpers = (ListView) main.findViewById(R.id.helpersList);
		CloudRun.waitFor(() -> "Accepted".equals(text(helpers.getChildAt(0), R.id.helperStatusLabel)));
	}

	/**
	 * J38: the helper list's Refresh takes the helpers' statuses from the service again (here the
	 * helper's acceptance, made after the list opened); its SOS item opens SOS control.
	 */
	@Test
	public void helperListRefreshAndSosItems() {
		// invited leaves Hal signed in (his helpee list shows Sue's invite below), so switching
		// shows the list as Sue.
		Main main = CloudRun.switchAccount(CloudRun.invited(SUE, HAL), SUE).get();
		ListView helpers = openFetchedList(main, R.id.sos_helperlist, R.id.helpersList);
		Map<String, String> accept = new HashMap<String, String>();
		accept.put("h_email", HAL);
		accept.put("t_email", SUE);
		// Written to the service as Hal, after the list has fetched, so only Refresh can show it.
		accept.put("action", "4");
		accept.put("status", "1");
		CloudRun.upload(HAL, "helper", accept);

		tapOption(main, R.id.sos_refreshHelper);
		CloudRun.waitFor(() -> "Accepted".equals(text(helpers.getChildAt(0), R.id.helperStatusLabel)));
		tapOption(main, R.id.sos_triggerSos);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SosControl);
	}

	/**
	 * J39: the invited helper's helpee list shows the inviter as pending; reject, then accept
	 * (after which only remove is offered), then remove (a cancel), each synced.
	 */
	@Test
	public void helpeeRejectAcceptCancel() {
		Main main = CloudRun.invited(SUE, HAL).get();
		// Waits for the fetch, since the invite is on the service and the list shows it only after
		// fetching.
		ListView helpees = openFetchedList(main, R.id.sos_helpeelist, R.id.helpeesList);
		assertEquals(1, helpees.getChildCount());
		assertEquals(SUE, text(helpees.getChildAt(0), R.id.helpeeEmailLabel));
		assertEquals("Pending", text(helpees.getChildAt(0), R.id.helpeeStatusLabel));

		CloudRun.contextItem(helpees, 0, R.id.sos_helpeeReject);
		assertEquals("Rejected", text(helpees.getChildAt(0), R.id.helpeeStatusLabel));
		assertFalse(CloudRun.sync().hasError());

		CloudRun.contextItem(helpees, 0, R.id.sos_helpeeAccept);
		assertEquals("Accepted", text(helpees.getChildAt(0), R.id.helpeeStatusLabel));
		assertFalse(CloudRun.sync().hasError());

		// Once accepted, remove is the only item left.
		assertEquals(Collections.singletonList(R.id.sos_helpeeCancel), CloudRun.contextItems(helpees, 0));
		CloudRun.contextItem(helpees, 0, R.id.sos_helpeeCancel);
		assertEquals(0, helpees.getAdapter().getCount());
		// With the last helpee gone, the empty-list view shows.
		assertEquals(View.VISIBLE, main.findViewById(R.id.helpeeNoitem).getVisibility());
		assertFalse(CloudRun.sync().hasError());
	}

	/** A helper (type 2) or helpee (type 1) of Sue's, written straight to the table, with the photo name-photo. */
	private static void insertPerson(int type, String name) {
		ContentValues row = new ContentValues();
		row.put("firstname", name);
		row.put("nickname", name);
		// A helper has the person's e-mail as h_email and Sue as t_email; a helpee has them the
		// other way round.
		row.put(type == 2 ? "h_email" : "t_email", name + "@example.com");
		row.put(type == 2 ? "t_email" : "h_email", SUE);
		row.put("picname", name + "-photo");
		row.put("type", type);
		new Helps().insertSilent(row);
	}

	/**
	 * Lists Hal as a helper (type 2) or helpee (type 1), his photo on the service only; while it
	 * downloads, Ann (no photo anywhere) comes in and Hal is removed, so Hal's row is reused for
	 * Ann. Returns the row's thumbnail once the downloads have ended.
	 */
	private ImageView thumbnailReusedForAnn(int type, int screen, int listId, int removeId) throws Exception {
		Main main = CloudRun.signedIn(SUE);
		// A real JPEG, so there is a file to upload and decode.
		try (FileOutputStream out = new FileOutputStream(Device.getStorageDir("hal-photo"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		SyncFiles.Upload("hal-photo", new AsyncEmptyComplete(), new AsyncEmptyFail());
		// The upload is asynchronous; Hal must not be listed before his photo is on the service.
		CloudRun.waitFor(() -> server.file("hal-photo") != null);
		// Only the service copy is left, so listing Hal has to download the photo.
		Device.getStorageDir("hal-photo").delete();
		insertPerson(type, "hal");
		ListView list;
		View row;
		// While the lock is held, Hal's photo download cannot get an answer, so Ann's insert and
		// Hal's removal happen with that download still open.
		synchronized (server) {
			CloudRun.openSosScreen(main, screen);
			list = (ListView) main.findViewById(listId);
			// Kept to prove below that the same view object ends up showing Ann.
			row = list.getChildAt(0);
			insertPerson(type, "ann");
			CloudRun.contextItem(list, 0, removeId);
		}
		// the downloader's one worker takes this after the rows' downloads
		AtomicBoolean done = new AtomicBoolean();
		new QueueDownloader().downloadFile(new QueueDownloader.FileProperties("ann-photo", new QueueDownloader.FileProperties.OnFileDownload() {
			public void onDownload() {
			}

			// Ann has no photo on the service, so this download fails; its failure marks that the
			// queue has got past the rows' downloads.
			public void onFail() {
				done.set(true);
			}
		}));
		CloudRun.waitFor(done::get);
		// Same view object as before, so the row was reused rather than rebuilt.
		assertEquals(row, list.getChildAt(0));
		assertEquals("ann", text(row, type == 2 ? R.id.helperNameLabel : R.id.helpeeNameLabel));
		return (ImageView) row.findViewById(R.id.thumbnail);
	}

	/** J38: a helper row reused for another helper shows that helper's photo, not the one still downloading. */
	@Test
	public void reusedHelperRowShowsItsOwnPhoto() throws Exception {
		ImageView photo = thumbnailReusedForAnn(2, R.id.sos_helperlist, R.id.helpersList, R.id.sos_helperRemove);
		assertEquals(R.drawable.photo_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/** J39: a helpee row reused for another helpee shows that helpee's photo, not the one still downloading. */
	@Test
	public void reusedHelpeeRowShowsItsOwnPhoto() throws Exception {
		ImageView photo = thumbnailReusedForAnn(1, R.id.sos_helpeelist, R.id.helpeesList, R.id.sos_helpeeCancel);
		assertEquals(R.drawable.photo_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/**
	 * J40: the profile takes a photo from the camera, a name and an SOS message; save stores them,
	 * uploads the photo and the change syncs, which completes the profile.
	 */
	@Test
	public void profileSavesPhotoNameAndMessage() throws Exception {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		assertEquals(SUE, ((EditText) main.findViewById(R.id.profileEmail)).getText().toString());
		CloudRun.takePhoto(main, R.id.profilePhoto);
		// A photo alone is enough to enable save.
		assertTrue(optionEnabled(main, R.id.profile_save));
		CloudRun.typeFocused(main, R.id.profileName, "Sue");
		CloudRun.typeFocused(main, R.id.profileSOSMessage, "Help me please");
		// Read while the Profile is still the content fragment, before save.
		String photo = ((Profile) main.getFragmentManager().findFragmentById(R.id.content_frame)).PROFILE_PHOTO_FILENAME;
		tapOption(main, R.id.profile_save);

		assertEquals("Sue", new Users().fetchColByUsername(SUE, "firstname"));
		assertEquals("Help me please", new Users().fetchColByUsername(SUE, "sos_message"));
		assertEquals(photo, new Users().fetchColByUsername(SUE, "picname"));
		assertTrue(User.isUserProfileComplete());
		CloudRun.waitFor(() -> server.file(photo) != null);
		// The service holds the same bytes as the local file.
		assertArrayEquals(Files.readAllBytes(Device.getStorageDir(photo).toPath()), server.file(photo));
		assertFalse(CloudRun.sync().hasError());
		// Sue's own user row on the service.
		Map<String, String> user = server.rows(SUE, "api_user").get(0);
		assertEquals("Sue", user.get("firstname"));
		assertEquals("Help me please", user.get("sos_message"));
		assertEquals(photo, user.get("picname"));
	}

	/** Save needs a name and an SOS message, then a photo; either alert leaves the profile unsaved. */
	@Test
	public void profileSaveNeedsNameMessageAndPhoto() throws Exception {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		CloudRun.typeFocused(main, R.id.profileName, "Sue");
		tapOption(main, R.id.profile_save);
		CloudRun.waitForAlert(R.string.alert_profile_notCompleteForm);

		CloudRun.openSosScreen(main, R.id.sos_profile);
		CloudRun.typeFocused(main, R.id.profileName, "Sue");
		CloudRun.typeFocused(main, R.id.profileSOSMessage, "Help me please");
		tapOption(main, R.id.profile_save);
		CloudRun.waitForAlert(R.string.alert_profile_noPhotoSelected);
		assertFalse(User.isUserProfileComplete());
		// The unsaved profile still reads back "0" for the first name.
		assertEquals("0", new Users().fetchColByUsername(SUE, "firstname"));
	}

	/** J40: Cancel on the profile with no field touched (none focused) goes back to the SOS list. */
	@Test
	public void profileCancelUntouched() {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		tapOption(main, R.id.profile_cancel);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SosList);
	}

	/** J40: after Save refuses an incomplete form, the form stays open with what was typed; completed, it saves. */
	@Test
	public void profileStaysOpenAfterRefusedSave() {
		Main main = CloudRun.signedIn(SUE);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		CloudRun.typeFocused(main, R.id.profileName, "Sue");
		tapOption(main, R.id.profile_save);
		CloudRun.waitForAlert(R.string.alert_profile_notCompleteForm);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Profile);
		CloudRun.typeFocused(main, R.id.profileSOSMessage, "Help me please");
		CloudRun.takePhoto(main, R.id.profilePhoto);
		tapOption(main, R.id.profile_save);
		assertEquals("Sue", new Users().fetchColByUsername(SUE, "firstname"));
	}

	/**
	 * J40: after Sue opened her profile, Hal signs in: his stored photo (saved before a restart,
	 * another epoch) shows, and a new photo is named for him.
	 */
	@Test
	public void profilePhotoIsSignedInAccounts() throws Exception {
		// The controller is kept so the same activity can be switched to Hal.
		ActivityController<Main> sue = CloudRun.signedInController(SUE);
		CloudRun.openSosScreen(sue.get(), R.id.sos_profile);
		CloudRun.otherPhoneSignUp(HAL);
		Main main = CloudRun.switchAccount(sue, HAL).get();
		// Named like the app's own photos, Hal's e-mail then "image", so it is shown as his stored
		// photo.
		String stored = HAL + "image1400000000";
		try (FileOutputStream out = new FileOutputStream(Device.getStorageDir(stored))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		CloudRun.saveProfile("Hal", "Help me please", stored);
		CloudRun.openSosScreen(main, R.id.sos_profile);
		ImageView photo = (ImageView) main.findViewById(R.id.profilePhoto);
		// Anything but the default drawable means the stored file was loaded.
		assertNotEquals(R.drawable.photo_default, shadowOf(photo.getDrawable()).getCreatedFromResId());

		CloudRun.takePhoto(main, R.id.profilePhoto);
		tapOption(main, R.id.profile_save);
		// The new photo is named from Hal's e-mail, not Sue's, though her profile was opened
		// first.
		assertTrue(new Users().fetchColByUsername(HAL, "picname").startsWith(HAL + "image"));
	}
}
