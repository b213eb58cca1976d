package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.ChangePwd;
import com.norrarix.activities.GeneralSettings;
import com.norrarix.activities.Main;
import com.norrarix.fragments.Loading;
import com.norrarix.fragments.Settings;
import com.norrarix.resources.Session;
import com.norrarix.resources.SyncLogs;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;
import com.norrarix.utils.db.DbGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

/** The account jobs: sign in, sign up, reminder, password change, sign out, token, push id. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Differs from CloudRun.PASSWORD, so the later sign-in with it shows that the change really
	 * took.
	 */
	private static final String NEW_PASSWORD = "new-secret-pass";
	/** User.PREF_KEY_GCM_REGID */
	private static final String PREF_GCM_REGID = "gcm_regid";

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, and each test signs up its own e-mail; tearDown stops the
		// server.
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** J2: a signed-up user signs in; the account and user row are stored and the tabs come. */
	@Test
	public void signInBringsTabs() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, "ann@example.com");
		CloudRun.signIn(main, auth, "ann@example.com", CloudRun.PASSWORD);

		assertEquals("ann@example.com", Application.getAccountName());
		assertNotNull(Application.getAccessToken());
		assertTrue(Users.isUserExist("ann@example.com"));
		// Home's fragment is tagged with the first drawer label, as CloudRun.home finds it.
		assertNotNull(main.getFragmentManager().findFragmentByTag(main.getResources().getStringArray(R.array.drawer_lables)[0]));
	}

	/** J2: back on the loading page that follows sign-in, before any tab is chosen, closes Main. */
	@Test
	public void backOnLoadingPageClosesMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, "kim@example.com");
		// This uses login rather than signIn, so no sync runs and Main stays on the Loading
		// fragment that waits for the download.
		CloudRun.login(main, auth, "kim@example.com", CloudRun.PASSWORD);
		// Lets Main's handling of the result commit its fragment change before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Loading);

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/**
	 * J2's error paths: the form turns down a bad e-mail and an empty password itself; a wrong
	 * password is the server's error, and the sign-in screen stays.
	 */
	@Test
	public void signInRejectsBadInput() {
		Authentication auth = CloudRun.openSignIn(Robolectric.buildActivity(Main.class).setup().get()).get();
		// The account exists, so the third case fails on its password and not on an unknown
		// e-mail.
		CloudRun.signUp(auth, "ann@example.com");

		// Each submit waits for its alert and closes it, so the next submit starts with no alert
		// showing.
		CloudRun.submitSignIn(auth, "ann@example", CloudRun.PASSWORD, R.string.alert_signin_emailInvalid);
		CloudRun.submitSignIn(auth, "ann@example.com", "", R.string.alert_signin_passwordInvalid);
		CloudRun.submitSignIn(auth, "ann@example.com", "wrong-pass", R.string.alert_signin_failed);
		// A failed sign-in sends Main no result, and the screen stays open.
		assertFalse(auth.isFinishing());
	}

	/**
	 * J3: the sign-up form checks e-mail, password length (more than 6) and the repeat; a sign-up
	 * makes the account on the server, and a second one with the same e-mail fails.
	 */
	@Test
	public void signUpMakesAccountOnce() {
		Authentication auth = CloudRun.openSignIn(Robolectric.buildActivity(Main.class).setup().get()).get();
		// submitSignUp does not open the form itself, unlike CloudRun.signUp.
		auth.findViewById(R.id.tvSignUp).performClick();

		CloudRun.submitSignUp(auth, "bob@example", CloudRun.PASSWORD, CloudRun.PASSWORD, R.string.alert_signup_emailInvalid);
		// Six characters is one too few: the form wants more than six.
		CloudRun.submitSignUp(auth, "bob@example.com", "123456", "123456", R.string.alert_signup_passwordInvalid);
		CloudRun.submitSignUp(auth, "bob@example.com", CloudRun.PASSWORD, "other-pass", R.string.alert_signup_vpasswordInvalid);
		// None of the three rejected forms reached the server.
		assertTrue(server.rows("bob@example.com", "api_user").isEmpty());
		CloudRun.submitSignUp(auth, "bob@example.com", CloudRun.PASSWORD, CloudRun.PASSWORD, R.string.alert_signup_success);
		assertEquals("bob@example.com", server.rows("bob@example.com", "api_user").get(0).get("email"));
		// The server refuses the same e-mail a second time and keeps its one row.
		CloudRun.submitSignUp(auth, "bob@example.com", CloudRun.PASSWORD, CloudRun.PASSWORD, R.string.alert_signup_failed);
		assertEquals(1, server.rows("bob@example.com", "api_user").size());
	}

	/**
	 * J4: the reminder form takes the e-mail typed for sign-in; the server sends the reminder to a
	 * known e-mail, an unknown one fails, and a bad one is turned down by the form.
	 */
	@Test
	public void reminderGoesToKnownEmail() {
		Authentication auth = CloudRun.openSignIn(Robolectric.buildActivity(Main.class).setup().get()).get();
		CloudRun.signUp(auth, "cat@example.com");

		// The e-mail is typed into the sign-in field before the reminder form opens; the first
		// submit types nothing, so it shows the form carries that e-mail over.
		CloudRun.type(auth, R.id.email, "cat@example.com");
		auth.findViewById(R.id.tvForgetPwd).performClick();
		auth.findViewById(R.id.bForgetPwdSubmit).performClick();
		CloudRun.waitForAlert(R.string.alert_remind_success);
		assertEquals(Arrays.asList("cat@example.com"), server.remindersSent());

		// This e-mail is well formed but unknown, so the server fails it and records no reminder.
		CloudRun.type(auth, R.id.etForgetPwdEmail, "dan@example.com");
		auth.findViewById(R.id.bForgetPwdSubmit).performClick();
		CloudRun.waitForAlert(R.string.alert_remind_failed);
		CloudRun.type(auth, R.id.etForgetPwdEmail, "dan@example");
		auth.findViewById(R.id.bForgetPwdSubmit).performClick();
		CloudRun.waitForAlert(R.string.alert_signin_emailInvalid);
		// Still one: neither the unknown nor the malformed e-mail sent a reminder.
		assertEquals(1, server.remindersSent().size());
	}

	/**
	 * J5: Settings' password item opens ChangePwd; a wrong current password is turned down there,
	 * the right one changes it on the server and the account, and ChangePwd ends with RESULT_OK.
	 * Settings then signs out, and the new password signs in.
	 */
	@Test
	public void changePasswordFromSettings() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Authentication auth = CloudRun.openSignIn(main.get()).get();
		CloudRun.signUp(auth, "eve@example.com");
		// The controller form of signIn is needed because openSettings pauses Main through its
		// controller.
		CloudRun.signIn(main, auth, "eve@example.com", CloudRun.PASSWORD);
		ActivityController<GeneralSettings> settings = CloudRun.openSettings(main);

		clickPreference(settings.get(), Settings.PREF_INFO_ACCOUNTPWD);
		// Settings starts ChangePwd for a result; ChangePwd is built from that same intent so the
		// result can be matched to it.
		Intent next = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(ChangePwd.class.getName(), next.getComponent().getClassName());
		// Settings is paused while ChangePwd covers it, as the system would do.
		settings.pause();
		ChangePwd change = Robolectric.buildActivity(ChangePwd.class, next).setup().get();
		CloudRun.type(change, R.id.chgPassword, "wrong-pass");
		CloudRun.type(change, R.id.chgNewPassword, NEW_PASSWORD);
		CloudRun.type(change, R.id.chgVerifyNewPassword, NEW_PASSWORD);
		change.findViewById(R.id.btnSubmit).performClick();
		CloudRun.waitForAlert(R.string.alert_chgpwd_wrongPwd);
		// The new-password fields stay filled after the alert, so only the current password is
		// typed again.
		assertFalse(change.isFinishing());

		CloudRun.type(change, R.id.chgPassword, CloudRun.PASSWORD);
		change.findViewById(R.id.btnSubmit).performClick();
		CloudRun.waitFor(change::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		// The account holds the new password as soon as ChangePwd finishes, before Settings has
		// reacted.
		assertEquals(NEW_PASSWORD, Application.getAccountPassword());

		// Settings gets ChangePwd's OK, and on resume it signs the account out.
		shadowOf(settings.get()).receiveResult(next, Activity.RESULT_OK, null);
		settings.resume();
		assertNull(Application.getAccount());
		// Resumed with no account, Main opens sign-in, where the new password must pass.
		main.resume();
		CloudRun.signIn(main, CloudRun.openSignIn(main.get()).get(), "eve@example.com", NEW_PASSWORD);
		assertEquals("eve@example.com", Application.getAccountName());
	}

	/** J5: Cancel on the change-password screen leaves the user signed in, Settings open. */
	@Test
	public void cancelledPasswordChangeKeepsAccount() {
		ActivityController<Main> main = CloudRun.signedInController("jon@example.com");
		ActivityController<GeneralSettings> settings = CloudRun.openSettings(main);
		clickPreference(settings.get(), Settings.PREF_INFO_ACCOUNTPWD);
		Intent next = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		settings.pause();
		ChangePwd change = Robolectric.buildActivity(ChangePwd.class, next).setup().get();
		change.findViewById(R.id.btnCancel).performClick();
		assertTrue(change.isFinishing());

		// Hands Settings whatever ChangePwd set on cancel, not an assumed code.
		shadowOf(settings.get()).receiveResult(next, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		settings.resume();
		assertNotNull(Application.getAccount());
		assertFalse(settings.get().isFinishing());
	}

	/**
	 * J6: Settings' sign-out item asks first; yes removes the account, the database and the sync
	 * and push preferences, and Main goes back to sign-in.
	 */
	@Test
	public void signOutFromSettings() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Authentication auth = CloudRun.openSignIn(main.get()).get();
		CloudRun.signUp(auth, "fay@example.com");
		CloudRun.signIn(main, auth, "fay@example.com", CloudRun.PASSWORD);
		SharedPreferences prefs = Application.getDefaultSharedPref();
		// Waits for the push id, so the sign-out is shown to remove a key that was really there.
		CloudRun.waitFor(() -> prefs.contains(PREF_GCM_REGID));
		ActivityController<GeneralSettings> settings = CloudRun.openSettings(main);

		clickPreference(settings.get(), Settings.PREF_INFO_ACCOUNTSIGNOUT);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.get().getString(R.string.prompt_message_signOut), String.valueOf(shadowOf(prompt).getMessage()));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the sign-out queued before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(settings.get().isFinishing());
		assertNull(Application.getAccount());
		// The database file itself is gone, not only emptied.
		assertFalse(settings.get().getDatabasePath(DbGateway.DATABASE_NAME).exists());
		assertFalse(prefs.contains(SyncLogs.PREF_KEY_SYNC_DL));
		assertFalse(prefs.contains(PREF_GCM_REGID));
		main.resume();
		assertEquals(Authentication.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * J6 then J2: signed out from Settings and in again in the same running Main, Home lists the
	 * account's tags that the download brought.
	 */
	@Test
	public void homeListsTagsAfterSigningInAgain() {
		ActivityController<Main> main = CloudRun.signedInController("hal@example.com");
		// The row goes in from another phone after the first sync, so only the download after
		// signing in again can bring it.
		CloudRun.upload("hal@example.com", "tags", Map.of("tag_name", "Keys", "tag_type", "Belonging"));
		ActivityController<GeneralSettings> settings = CloudRun.openSettings(main);
		clickPreference(settings.get(), Settings.PREF_INFO_ACCOUNTSIGNOUT);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The same Main is kept, to show that a Main living across a sign-out lists the new
		// account's data.
		main.resume();

		CloudRun.signIn(main, CloudRun.openSignIn(main.get()).get(), "hal@example.com", CloudRun.PASSWORD);
		// The new gateway reads the database made after the sign-out.
		assertEquals(1, new Tags().fetchAll().getCount());
		assertEquals(1, ((ListView) CloudRun.home(main.get()).getView().findViewById(R.id.tagList)).getAdapter().getCount());
	}

	/** J7: Main started again with a saved token trades the refresh token for new tokens and keeps them. */
	@Test
	public void savedTokenRefreshedOnStart() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, "gus@example.com");
		CloudRun.signIn(main, auth, "gus@example.com", CloudRun.PASSWORD);
		String token = Application.getAccessToken();
		String refreshToken = Application.getAccountData(Session.ACCOUNT_KEY_REFRESHTOKEN);
		// Makes the stored access token stale on the server, so the next start has to spend the
		// refresh token.
		server.expireAccessTokens("gus@example.com");

		// A second launch in the same process reads the stored account; its controller is not
		// needed.
		Robolectric.buildActivity(Main.class).setup();
		// The refresh runs in the background; the wait ends once the stored access token has
		// changed.
		CloudRun.waitFor(() -> !token.equals(Application.getAccessToken()));
		assertNotNull(Application.getAccessToken());
		assertNotEquals(refreshToken, Application.getAccountData(Session.ACCOUNT_KEY_REFRESHTOKEN));
	}

	/** J8: after the first download the push registration id goes to the server and is kept. */
	@Test
	public void pushIdSentAfterDownload() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, "ida@example.com");
		CloudRun.signIn(main, auth, "ida@example.com", CloudRun.PASSWORD);

		// The id is stored only after the first download, so it may come after signIn returns.
		CloudRun.waitFor(() -> Application.getDefaultSharedPref().contains(PREF_GCM_REGID));
		assertEquals(server.registrationId("ida@example.com"), Application.getDefaultSharedPref().getString(PREF_GCM_REGID, null));
	}

	/** Clicks an item of the settings screen as a tap on its row does. */
	private static void clickPreference(GeneralSettings settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
		// performClick with the screen runs the item's click handling, including any intent it
		// holds, as a tap does.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		// Delivers the dialogs and activity starts that the click queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
