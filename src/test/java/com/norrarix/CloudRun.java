package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.GeneralSettings;
import com.norrarix.activities.Main;
import com.norrarix.providers.AppLog;
import com.norrarix.resources.SyncLogs;
import com.norrarix.server.CloudServer;
import com.norrarix.utils.Application;
import com.norrarix.utils.Syncer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app against the cloud stand-in as its host would, from the sign-in screen
 * through the sync framework's calls.
 */
public final class CloudRun {

	public static final String PASSWORD = "secret-pass";

	private CloudRun() {
	}

	public static CloudServer startServer() throws Exception {
		CloudServer server = new CloudServer();
		server.start();
		return server;
	}

	/** Delivers the main looper's work and waits for background tasks until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert with this message, then closes it. */
	public static void waitForAlert(int messageRes) {
		String message = Application.getContext().getString(messageRes);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** Launches Main with no account and follows it to the sign-in screen, its logo animation ended. */
	public static ActivityController<Authentication> openSignIn(Main main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Authentication.class.getName(), next.getComponent().getClassName());
		ActivityController<Authentication> auth = Robolectric.buildActivity(Authentication.class, next).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return auth;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Signs up through the sign-in screen's sign-up form and waits for its outcome alert. */
	public static void signUp(Authentication auth, String email) {
		auth.findViewById(R.id.tvSignUp).performClick();
		type(auth, R.id.etSignUpEmail, email);
		type(auth, R.id.etSignUpPwd, PASSWORD);
		type(auth, R.id.etSignUpVerifyPwd, PASSWORD);
		auth.findViewById(R.id.bSignUpSubmit).performClick();
		waitForAlert(R.string.alert_signup_success);
		auth.findViewById(R.id.bSignUpCancel).performClick();
	}

	/**
	 * Signs in from the sign-in screen, hands Main the result, and runs the first sync as the sync
	 * framework would; returns when the download has brought the tabs.
	 */
	public static void signIn(Main main, Authentication auth, String email, String password) {
		type(auth, R.id.email, email);
		type(auth, R.id.password, password);
		auth.findViewById(R.id.loginButton).performClick();
		waitFor(auth::isFinishing);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Application.setContext(main);
		sync();
		waitFor(() -> main.getActionBar().getTabCount() == 2);
	}

	/**
	 * Signs in as signIn does, with Main paused under the sign-in screen and resumed when its result
	 * comes, as the system runs it; returns when the first sync's download is in and the tabs are up.
	 */
	public static void signIn(ActivityController<Main> main, Authentication auth, String email, String password) {
		main.pause();
		type(auth, R.id.email, email);
		type(auth, R.id.password, password);
		auth.findViewById(R.id.loginButton).performClick();
		waitFor(auth::isFinishing);
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent,
				shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		main.resume();
		sync();
		waitFor(() -> Application.getDefaultSharedPref().contains(SyncLogs.PREF_KEY_SYNC_DL)
				&& main.get().getActionBar().getTabCount() == 2);
	}

	/** Opens the settings screen from Home's menu, Main paused under it. */
	public static ActivityController<GeneralSettings> openSettings(ActivityController<Main> main) {
		shadowOf(main.get()).clickMenuItem(R.id.home_setting);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(GeneralSettings.class.getName(), next.getComponent().getClassName());
		main.pause();
		return Robolectric.buildActivity(GeneralSettings.class, next).setup();
	}

	/** One sync, as the framework runs it on its own thread after ContentResolver.requestSync. */
	public static SyncResult sync() {
		SyncResult result = new SyncResult();
		Thread thread = new Thread(() -> new Syncer(Application.getContext(), true, false).onPerformSync(
				Application.getAccount(), new Bundle(), AppLog.Contract.AUTHORITY,
				Application.getContentProviderClient(AppLog.Contract.CONTENT_URI), result));
		thread.start();
		waitFor(() -> !thread.isAlive());
		return result;
	}
}
