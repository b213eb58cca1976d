package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.GeneralSettings;
import com.norrarix.activities.Main;
import com.norrarix.fragments.Home;
import com.norrarix.providers.AppLog;
import com.norrarix.resources.SyncLogs;
import com.norrarix.resources.User;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BeaconScanner;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.NGcm;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.DLeTagManager;
import com.norrarix.utils.SimpleCipher;
import com.norrarix.utils.Syncer;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;
import com.norrarix.utils.db.DbHelper;
import com.norrarix.utils.db.DbTableGateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app against the cloud stand-in as its host would, from the sign-in screen
 * through the sync framework's calls.
 */
public final class CloudRun {

	/**
	 * Every user these helpers sign up gets this password; upload and otherPhoneSignUp use it too.
	 */
	public static final String PASSWORD = "secret-pass";

	/** The start requests that handleStartedIntents has handled. */
	private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/** The services that runService ran and signedInForTags bound; stopServices destroys them. */
	private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	/** The players the app made since recordSounds. */
	private static final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

	private CloudRun() {
	}

	/* the cloud stand-in, waiting and alerts */

	public static CloudServer startServer() throws Exception {
		CloudServer server = new CloudServer();
		server.start();
		return server;
	}

	/** Delivers the main looper's work and waits for background tasks until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// A 20-second ceiling: past it the loop fails with "timed out" instead of hanging the run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Background work posts its results to the main looper, so each round idles it; the
			// sleep lets the other threads run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after the condition holds, so callbacks posted in that same round land
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert on screen, or null. */
	public static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog stays the latest one, so isShowing keeps an old alert from matching a
		// new wait.
		return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
	}

	/** Waits for an alert with this message, then closes it with its first button. */
	public static void waitForAlert(int messageRes) {
		waitForAlert(Application.getContext().getString(messageRes));
	}

	/** Waits for an alert with this (formatted) message, then closes it with its first button. */
	public static void waitForAlert(String message) {
		// Matches the whole text, so a formatted message must be passed already formatted.
		waitFor(() -> message.equals(alertMessage()));
		// Closing it makes alertMessage null again, so a later wait for the same message needs a
		// new alert.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** The latest alert dialog (prompts and pickers): clicks one of its buttons. */
	public static void clickDialogButton(int which) {
		// Fails when no dialog has been shown, because getLatestAlertDialog then gives null.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* the account */

	/** Launches Main with no account and follows it to the sign-in screen, its logo animation ended. */
	public static ActivityController<Authentication> openSignIn(Main main) {
		// Main with no account starts Authentication itself; this picks up that start.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Authentication.class.getName(), next.getComponent().getClassName());
		ActivityController<Authentication> auth = Robolectric.buildActivity(Authentication.class, next).setup();
		// Five seconds of main-looper time let the logo animation end before the form is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return auth;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Focuses the field, as a tap does, then types into it. The focus is told to the activity's
	 * shadow too: Robolectric's ShadowActivity keeps the activity's focus apart from the window's.
	 */
	public static void typeFocused(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Fills the sign-up form, submits it and waits for the alert it brings. */
	public static void submitSignUp(Authentication auth, String email, String password, String repeat, int alert) {
		type(auth, R.id.etSignUpEmail, email);
		type(auth, R.id.etSignUpPwd, password);
		type(auth, R.id.etSignUpVerifyPwd, repeat);
		auth.findViewById(R.id.bSignUpSubmit).performClick();
		waitForAlert(alert);
	}

	/** Signs up through the sign-in screen's sign-up form and waits for its outcome alert. */
	public static void signUp(Authentication auth, String email) {
		// After a successful sign-up, Cancel goes back from the sign-up form to sign-in.
		auth.findViewById(R.id.tvSignUp).performClick();
		submitSignUp(auth, email, PASSWORD, PASSWORD, R.string.alert_signup_success);
		auth.findViewById(R.id.bSignUpCancel).performClick();
	}

	/** Fills the sign-in form, submits it and waits for the alert it brings. */
	public static void submitSignIn(Authentication auth, String email, String password, int alert) {
		fillSignIn(auth, email, password);
		waitForAlert(alert);
	}

	/**
	 * Signs in from the sign-in screen, hands Main the result, and runs the first sync as the sync
	 * framework would; returns when the download has brought the tabs.
	 */
	public static void signIn(Main main, Authentication auth, String email, String password) {
		login(main, auth, email, password);
		// startSync builds Syncer on Application.getContext(), so the context must point at this
		// Main before the sync.
		Application.setContext(main);
		sync();
		// The two tabs come only once the first download is in.
		waitFor(() -> main.getActionBar().getTabCount() == 2);
	}

	/**
	 * Signs in as signIn does, with Main stopped under the sign-in screen and back on top when its
	 * result comes, as the system runs it (Main then asks for its boot services); returns when the
	 * first sync's download is in and the tabs are up.
	 */
	public static void signIn(ActivityController<Main> main, Authentication auth, String email, String password) {
		// Main is stopped before login, as the covering screen stops it. Its restart after the
		// result is what makes it ask for its boot services.
		main.pause().stop();
		login(main.get(), auth, email, password);
		main.restart().start().resume();
		sync();
		// Waits for both the download's sync-log key and the tabs.
		waitFor(() -> Application.getDefaultSharedPref().contains(SyncLogs.PREF_KEY_SYNC_DL)
				&& main.get().getActionBar().getTabCount() == 2);
	}

	/**
	 * Launches the app, signs up a new user and signs in with Main on top of the app's task and
	 * stopped while the sign-in screen covers it (so it starts its boot services when it comes
	 * back); returns Main showing Home.
	 */
	public static Main signedIn(String email) {
		return signedInController(email).get();
	}

	/** As signedIn, and returns Main's controller (to pause, resume or close Main). */
	public static ActivityController<Main> signedInController(String email) {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Authentication auth = openSignIn(main.get()).get();
		signUp(auth, email);
		// Marks Main as on top before signIn, since the app reads the task list to decide whether
		// it is in the foreground.
		onTop(main.get());
		signIn(main, auth, email, PASSWORD);
		return main;
	}

	/**
	 * A new user signed in, as signedIn does, on a phone that can pair tags: Bluetooth on with LE,
	 * no tag user key kept from an earlier user, the location and Bluetooth services Main asked for
	 * running and the beacon scanner there to be bound; returns Main showing Home. stopServices
	 * ends the services.
	 */
	public static Main signedInForTags(String email) {
		// Must come before signIn, or TagLe keeps the key of a user signed in earlier in the same
		// process.
		forgetTagUserKey();
		// The radio is on before Main starts, so the services Main asks for find Bluetooth on.
		FakeTag.radioOn();
		Main main = signedIn(email);
		// Main asked for these during signIn; runStartedService fails if it did not.
		runService(LocationWatch.class);
		runService(BluetoothLe.class);
		// BeaconScanner is only bound, never started; its binder waits for the app's bindService.
		services.add(bindableService(BeaconScanner.class));
		return main;
	}

	/** Signs the account out as Settings does, launches Main again and signs in with the other e-mail. */
	public static Main switchAccount(Main main, String email) {
		User.doSignOut(main);
		return signInOnNewLaunch(email).get();
	}

	/**
	 * Signs the account out as Settings does, closes Main (paused, stopped, destroyed), launches it
	 * again and signs in with the other e-mail; returns the new Main's controller.
	 */
	public static ActivityController<Main> switchAccount(ActivityController<Main> main, String email) {
		User.doSignOut(main.get());
		// The old Main is fully destroyed before the new launch is built.
		main.pause().stop().destroy();
		return signInOnNewLaunch(email);
	}

	/** Launches Main, which opens sign-in, and signs in with the e-mail. */
	private static ActivityController<Main> signInOnNewLaunch(String email) {
		ActivityController<Main> next = Robolectric.buildActivity(Main.class).setup();
		signIn(next.get(), openSignIn(next.get()).get(), email, PASSWORD);
		return next;
	}

	/** One sync, as the framework runs it on its own thread after ContentResolver.requestSync. */
	public static SyncResult sync() {
		SyncResult result = new SyncResult();
		// Runs off the main thread, as the framework does. Meanwhile waitFor idles the looper, so
		// the sync's posts are delivered.
		Thread thread = startSync(result);
		waitFor(() -> !thread.isAlive());
		return result;
	}

	/** Starts one sync as sync does and returns its thread; the main looper runs only when the caller idles it. */
	public static Thread startSync(SyncResult result) {
		// The account, authority and provider client are those the framework would pass for
		// AppLog.
		Thread thread = new Thread(() -> new Syncer(Application.getContext(), true, false).onPerformSync(
				Application.getAccount(), new Bundle(), AppLog.Contract.AUTHORITY,
				Application.getContentProviderClient(AppLog.Contract.CONTENT_URI), result));
		thread.start();
		return thread;
	}

	/** Opens the settings screen from Home's menu, Main paused under it. */
	public static ActivityController<GeneralSettings> openSettings(ActivityController<Main> main) {
		shadowOf(main.get()).clickMenuItem(R.id.home_setting);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(GeneralSettings.class.getName(), next.getComponent().getClassName());
		// Main is paused, not stopped, under Settings.
		main.pause();
		return Robolectric.buildActivity(GeneralSettings.class, next).setup();
	}

	/** Types the e-mail and password into the sign-in form and presses sign-in. */
	private static void fillSignIn(Authentication auth, String email, String password) {
		type(auth, R.id.email, email);
		type(auth, R.id.password, password);
		auth.findViewById(R.id.loginButton).performClick();
	}

	/** Signs in on the sign-in screen and hands Main the screen's result once it has finished. */
	static void login(Main main, Authentication auth, String email, String password) {
		fillSignIn(auth, email, password);
		// The screen finishes only on success; a failed sign-in keeps it open, and this then times
		// out.
		waitFor(auth::isFinishing);
		// Main started Authentication for a result; handing back that same intent lets Main match
		// its request.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	/* menus and lists */

	/** Presses an item of the activity's options menu (the action bar), as a tap would. */
	public static void pressMenuItem(Activity activity, int id) {
		// Idles first so that a menu invalidated by earlier work is rebuilt before use.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// performIdentifierAction is false when the item is missing or cannot be performed.
		assertTrue("menu item not pressable", menu.performIdentifierAction(id, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view that opens a popup menu, then the popup's item. */
	public static void popupItem(View opener, int itemId) {
		opener.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with the item, as a tap on it would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the list's row (the app opens its context menu for it), then the menu's item; fails
	 * when the item is not shown.
	 */
	public static void contextItem(ListView list, int position, int itemId) {
		AlertDialog menu = openContextMenu(list, position);
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("context menu item not shown: " + list.getResources().getResourceEntryName(itemId));
	}

	/** The ids of the context menu items the app shows for the list's row (the menu is then closed). */
	public static List<Integer> contextItems(ListView list, int position) {
		AlertDialog menu = openContextMenu(list, position);
		ListAdapter items = menu.getListView().getAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < items.getCount(); i++) {
			ids.add(((MenuItem) items.getItem(i)).getItemId());
		}
		menu.dismiss();
		return ids;
	}

	/** Taps the list's row, once the list is drawn, and returns the menu that opens; fails when the list does not take the tap. */
	private static AlertDialog openContextMenu(ListView list, int position) {
		// 50 ms of looper time let the list lay out its rows, so getChildAt finds one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The child index counts from the first visible row: position 5 with row 3 first is child
		// 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// performItemClick is false when the list has no item-click listener.
		assertTrue("row tap not taken", list.performItemClick(row, position, list.getItemIdAtPosition(position)));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/* people */

	/**
	 * Opens one screen of the SOS tab's settings popup (helpers, helpees, profile), from any screen:
	 * by way of the Home tab, so that the SOS tab shows its list again.
	 */
	public static void openSosScreen(Main main, int popupItemId) {
		// Going by way of Home makes the SOS tab show its list even when it was already selected
		// with another screen in it.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		// The SOS settings item is an action view, and its click opens the popup.
		shadowOf(main).getOptionsMenu().findItem(R.id.sos_setting).getActionView().performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().performIdentifierAction(popupItemId, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the signed-in user's name, SOS message and photo name to the api_user row, as Profile's save does. */
	public static void saveProfile(String name, String sosMessage, String picname) {
		Users users = new Users();
		// The signed-in user's row; the update is matched to it by its user_id.
		Cursor user = users.fetchRowByUsername(Application.getAccountName());
		ContentValues data = new ContentValues();
		data.put("firstname", name);
		data.put("sos_message", sosMessage);
		data.put("email", Application.getAccountName());
		data.put("picname", picname);
		users.update(data, "user_id = ?", new String[] { user.getString(user.getColumnIndex("user_id")) });
	}

	/**
	 * Signs the sender up and in here and the helper up from another phone; the sender invites the
	 * helper (a helper row as the helper form writes it, synced). Returns Main signed in as the
	 * helper, whose download has brought the invitation.
	 */
	public static ActivityController<Main> invited(String sender, String helper) {
		ActivityController<Main> main = signedInController(sender);
		// The helper needs a server account before the invitation syncs.
		otherPhoneSignUp(helper);
		ContentValues invite = new ContentValues();
		invite.put("firstname", "Helper");
		invite.put("nickname", "Helper");
		invite.put("mobile_number", "5551234567");
		invite.put("h_email", helper);
		invite.put("t_email", sender);
		invite.put("type", "2");
		invite.put("action", 1);
		// Written through the Helps gateway, so the change is logged and the sync uploads it.
		new Helps().insert(invite);
		sync();
		// Signs the sender out and the helper in; the helper's first download brings the
		// invitation.
		return switchAccount(main, helper);
	}

	/**
	 * As invited, and the helper accepts (as the helpee list writes it, synced); returns Main signed
	 * in as the sender, whose download has brought the accepted helper.
	 */
	public static ActivityController<Main> withAcceptedHelper(String sender, String helper) {
		ActivityController<Main> main = invited(sender, helper);
		// The helper's helpee row is the invitation, and the accept update is matched to it by
		// _id.
		Cursor helpee = new Helps().fetchAllHelpees();
		helpee.moveToFirst();
		ContentValues accept = new ContentValues();
		accept.put("h_email", helper);
		accept.put("t_email", sender);
		accept.put("action", 4);
		accept.put("status", 1);
		new Helps().update(accept, "_id = ?", new String[] { helpee.getString(helpee.getColumnIndex("_id")) });
		sync();
		// Back to the sender, whose download brings the accepted row.
		return switchAccount(main, sender);
	}

	/** From the helper list: add, fill the form as the user types, save. */
	public static void addHelper(Main main, String name, String email, String phone) {
		pressMenuItem(main, R.id.sos_addHelper);
		// typeFocused rather than type, so the activity's focus moves with each field as a tap
		// would move it.
		typeFocused(main, R.id.helperName, name);
		typeFocused(main, R.id.helperEmail, email);
		typeFocused(main, R.id.helperPhoneNumber, phone);
		pressMenuItem(main, R.id.sos_saveHelper);
	}

	/* tags */

	/** The Home tab's fragment. */
	public static Home home(Main main) {
		// Fragments are tagged with the drawer labels; index 0 is Home.
		return (Home) main.getFragmentManager().findFragmentByTag(main.getResources().getStringArray(R.array.drawer_lables)[0]);
	}

	/** Home's add-tag item, then the scanner hands Home the code it read, as the camera would. */
	public static void scanQr(Main main, String code) {
		shadowOf(main).clickMenuItem(R.id.home_addTag);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
		// The code comes back under SCAN_RESULT, the extra the scanner's result carries.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pairs the tag from Home: scans its QR code (its airpair id), lets it be found and paired,
	 * then names it, takes its photo and saves the form; returns when Home is back.
	 */
	public static void addTag(Main main, FakeTag tag, String name) {
		// The QR code carries the tag's airpair id.
		scanQr(main, tag.getAirpair());
		// The tag advertises after the scan, while the app is looking for it.
		tag.advertise();
		waitForAlert(R.string.alert_tag_added);
		takePhoto(main, R.id.tagPhoto);
		typeFocused(main, R.id.tagName, name);
		shadowOf(main).clickMenuItem(R.id.tag_save);
		// Saving goes back to Home; the wait is for Home to be resumed.
		waitFor(() -> home(main).isResumed());
	}

	/** Clicks the photo view, and the camera writes a picture where the app asked and returns OK. */
	public static void takePhoto(Activity activity, int photoView) {
		// Installed before the click, so the app's camera intent can resolve its output through
		// the media authority.
		MediaScanner.install();
		activity.findViewById(photoView).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(MediaScanner.path(output))) {
			// A 64 by 48 JPEG at quality 90; any picture that decodes will do.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The data intent is empty, because the app reads the picture from the output it chose.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** TagLe keeps the user key it first read in a static field: forgets it, for a test with a new user. */
	public static void forgetTagUserKey() {
		// The field is set by name, so renaming it in TagLe breaks this only at run time.
		ReflectionHelpers.setStaticField(TagLe.class, "userSKey", null);
	}

	/* the system's side */

	/**
	 * The system's running tasks, as Device.App.isInForeground reads them: the app's task with
	 * this activity on top, or (null) the launcher's.
	 */
	public static void onTop(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Null puts the launcher's task on top, so the app reads as being in the background.
		task.topActivity = activity != null ? activity.getComponentName()
				: new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		// Replaces the whole task list with this one task.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * A push as Play Services hands it over while the activity is on top: the c2dm RECEIVE
	 * broadcast with the type extra; the NGcm work its receiver starts then runs as the system
	 * would run it.
	 */
	public static void push(Activity top, String type) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		onTop(top);
		// The package category addresses the broadcast to this app's receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("type", type));
		shadowOf(Looper.getMainLooper()).idle();
		// The started NGcm work does not run by itself, so it is handled here, and at least one
		// start must exist.
		assertTrue("no NGcm start", handleStartedIntents(NGcm.class) > 0);
	}

	/**
	 * A push as push hands it over; returns once the app has fetched the notification and told its
	 * screens (the in-app broadcast of received notifications).
	 */
	public static void pushFetched(Activity top, String type) {
		// Counts first, so a broadcast from an earlier push cannot end the wait.
		int before = notificationsReceived().size();
		push(top, type);
		waitFor(() -> notificationsReceived().size() > before);
	}

	/** The in-app broadcasts of received notifications sent so far. */
	public static List<Intent> notificationsReceived() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED".equals(intent.getAction())) {
				intents.add(intent);
			}
		}
		return intents;
	}

	/** The device's GPS reports where it is, with this accuracy in metres. */
	public static void simulateLocation(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		// Time and elapsed realtime are both now, so the fix reads as current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notification manager, as the app's current context has it. */
	public static NotificationManager notificationManager() {
		return (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The latest intent that started the service; fails when the app did not start it. */
	public static Intent startedService(Class<? extends Service> service) {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// Searches from the end, so when the app started the service several times the latest
		// start wins.
		for (int i = started.size() - 1; i >= 0; i--) {
			ComponentName component = started.get(i).getComponent();
			// Starts without a component are skipped.
			if (component != null && component.getClassName().equals(service.getName())) {
				return started.get(i);
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/**
	 * Runs the service from the latest start the app asked for, as the system would, and lists it
	 * among the running services; fails when the app asked for none. The caller destroys it.
	 */
	public static <T extends Service> ServiceController<T> runStartedService(Class<T> service) {
		// startCommand with flags 0 and start id 1, as a first start.
		ServiceController<T> controller = Robolectric.buildService(service, startedService(service)).create().startCommand(0, 1);
		ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Copies the current list and appends to it, so services run earlier stay listed.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>(
				activityManager.getRunningServices(Integer.MAX_VALUE));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
		running.add(info);
		shadowOf(activityManager).setServices(running);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Runs the service as runStartedService does; stopServices ends it. */
	public static <T extends Service> T runService(Class<T> service) {
		ServiceController<T> controller = runStartedService(service);
		services.add(controller);
		return controller.get();
	}

	/** Destroys the services that runService ran and signedInForTags bound. */
	public static void stopServices() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
	}

	/**
	 * Ends what the app keeps for the process beyond one test: the services that runService ran
	 * and signedInForTags bound, the tags held in memory (as sign-out drops them) and the open
	 * database.
	 */
	public static void closeApp() {
		stopServices();
		TagManager.clear();
		DLeTagManager.clear();
		// Last step: the next getInstance makes a new helper.
		DbHelper.closeInstance();
	}

	/**
	 * Creates a service and hands its binder to the app's next bindService of it, as the system
	 * would. Destroy it when done.
	 */
	public static <T extends Service> ServiceController<T> bindableService(Class<T> service) {
		ServiceController<T> controller = Robolectric.buildService(service).create();
		// The binder comes from an empty intent; it is made once and handed to the app's next
		// bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), service), controller.get().onBind(new Intent()));
		return controller;
	}

	/**
	 * Handles, as the system would, each start the app asked for of this IntentService that was
	 * not handled yet; returns how many it handled.
	 */
	public static <T extends IntentService> int handleStartedIntents(Class<T> service) {
		int count = 0;
		// Works on a copy, because handling one start may start more services.
		for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())) {
			// handled.add is false for a start seen before, so calling again never reruns it.
			if (service.getName().equals(intent.getComponent().getClassName()) && handled.add(intent)) {
				// One full IntentService lifecycle (create, handle, destroy) for each start.
				Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
				count++;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return count;
	}

	/** From now on the host plays any sound source (for a second) and keeps the app's players. */
	public static void recordSounds() {
		players.clear();
		// Every source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** True while the alarm tone chosen in the settings plays. */
	public static boolean isAlarmPlaying() {
		Context context = Application.getContext();
		// With no alarmTone saved, index 0 picks the first tone of alarmToneRawFiles.
		String tone = context.getResources().getStringArray(R.array.alarmToneRawFiles)[Application.getDefaultSharedPref().getInt("alarmTone", 0)];
		Uri alarm = Uri.parse(Application.getRawResourceUri(context.getResources().getIdentifier(tone, "raw", context.getPackageName())));
		for (MediaPlayer player : players) {
			// A player counts only while it is started and its source is this tone.
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && alarm.equals(shadowOf(player).getSourceUri())) {
				return true;
			}
		}
		return false;
	}

	/* another phone */

	/** Signs up another user from another phone, over the app's protocol. */
	public static void otherPhoneSignUp(String email) {
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("email", email);
		account.put("password", PASSWORD);
		// vpassword is the repeated password, as the sign-up form sends it.
		account.put("vpassword", PASSWORD);
		otherPhone("user/signup", null, account);
	}

	/** Puts a row into the account's cloud data as the user's other phone would (see upload). */
	public static void upload(String email, String table, Map<String, String> row) {
		DbTableGateway.TableLog values = new RowLog(row);
		upload(email, table, values);
	}

	/**
	 * Puts a row into the account's cloud data as the user's other phone would: signs in with
	 * PASSWORD over the app's protocol and uploads a change log that inserts it.
	 */
	public static void upload(String email, String table, DbTableGateway.TableLog values) {
		Map<String, Object> login = new HashMap<String, Object>();
		login.put("email", email);
		login.put("password", PASSWORD);
		// Each upload signs in anew and uses that login's token.
		String token = otherPhone("user/login", null, login).get("access_token").getAsString();

		Map<String, Object> log = new HashMap<String, Object>();
		log.put("table_name", table);
		log.put("user_mail", email);
		log.put("action", "Insert");
		log.put("jvalues", AppLogHandler.encode(values));
		// An insert carries no conditions.
		log.put("jconditions", "{}");
		Map<String, Object> upload = new HashMap<String, Object>();
		upload.put("applogs", Collections.singletonList(log));
		otherPhone("user/" + email + "/syncdata/upload", token, upload);
	}

	/**
	 * One request of the app's protocol from another phone (param json = SimpleCipher.encrypt of
	 * the params as json, bearer token); returns the decrypted answer.
	 */
	private static JsonObject otherPhone(String path, String token, Map<String, Object> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					Application.getContext().getString(R.string.api_base_url) + path).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (token != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			try (OutputStream out = conn.getOutputStream()) {
				// The body is form-encoded: the encrypted JSON, URL-encoded, under json.
				out.write(("json=" + URLEncoder.encode(SimpleCipher.encrypt(new Gson().toJson(params)), "UTF-8"))
						.getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 fails the caller.
			assertEquals(200, conn.getResponseCode());
			String body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The answer's data field is itself encrypted JSON.
			return JsonParser.parseString(SimpleCipher.decrypt(
					JsonParser.parseString(body).getAsJsonObject().get("data").getAsString())).getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A row as the change log carries it. */
	private static class RowLog extends HashMap<String, String> implements DbTableGateway.TableLog {
		private static final long serialVersionUID = 1L;

		RowLog(Map<String, String> row) {
			super(row);
		}
	}

	/* database rows */

	/** The cursor's one row, column by column; fails when it holds another number of rows. */
	public static Map<String, String> onlyRow(Cursor cursor) {
		// A fresh cursor sits before its first row, hence the moveToFirst.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String column : cursor.getColumnNames()) {
			row.put(column, cursor.getString(cursor.getColumnIndex(column)));
		}
		return row;
	}

	/**
	 * The system's media provider, as far as a camera intent of an app targeting an old SDK
	 * reaches it: the framework has it scan the file:// output and hands the camera the content
	 * URI it indexed the file under.
	 */
	public static class MediaScanner extends ContentProvider {
		private static final Map<Uri, String> files = new HashMap<Uri, String>();

		/** Puts the provider in place under the media store's authority. */
		public static void install() {
			Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		}

		/** The file a content URI of this provider stands for. */
		public static String path(Uri uri) {
			return files.containsKey(uri) ? files.get(uri) : uri.getPath();
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Only scan_file is answered. URIs are numbered from the map's size, so the third scan
			// gets .../external/file/3.
			if ("scan_file".equals(method)) {
				Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + (files.size() + 1));
				files.put(uri, arg);
				out.putParcelable(Intent.EXTRA_STREAM, uri);
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * An activity as Android runs it where Robolectric's own ShadowActivity does less: back pops
	 * the fragment back stack first (ShadowActivity only finishes), and the focused view is the
	 * window's (ShadowActivity only knows one set by a test). Use with
	 * @Config(shadows = CloudRun.FrameworkActivity.class).
	 */
	@Implements(Activity.class)
	public static class FrameworkActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void onBackPressed() {
			// Runs Activity's own method past the shadow, so the fragment back stack pops before
			// the activity finishes.
			reflector(ActivityDirect.class, activity).onBackPressed();
		}

		@Implementation
		@Override
		protected View getCurrentFocus() {
			// The window's focused view, not one set through setCurrentFocus.
			return reflector(ActivityDirect.class, activity).getCurrentFocus();
		}
	}

	/** Activity's own methods, past the shadow. */
	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		void onBackPressed();

		@Direct
		View getCurrentFocus();
	}
}
