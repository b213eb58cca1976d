/*
 * Robolectric tests that Main, started with no account, launches Authentication showing its login
 * menu and sign-up link, and that a cancelled sign-in result makes Main start Authentication again
 * with nothing placed in content_frame.
 */
package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J1: the app started with no account opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutAccountOpensSignIn() {
		// setup() runs create, start and resume, so whatever Main starts on launch is already
		// recorded by its shadow.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Authentication.class.getName(), next.getComponent().getClassName());

		Authentication auth = Robolectric.buildActivity(Authentication.class, next).setup().get();
		// Lets messages the sign-in screen posted with delays of up to five seconds run before its
		// views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.loginMenu).getVisibility());
		assertEquals(R.id.loginMenu, ((ViewFlipper) auth.findViewById(R.id.flipper)).getCurrentView().getId());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.tvSignUp).getVisibility());
	}

	/** J1: a sign-in screen that closes without signing in opens again, with no Loading page under it. */
	@Test
	public void cancelledSignInOpensSignInAgain() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Intent auth = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// Main is stopped before the result arrives, as it would be under the sign-in screen; it
		// resumes only afterwards.
		main.pause().stop();
		shadowOf(main.get()).receiveResult(auth, Activity.RESULT_CANCELED, null);
		main.restart().start().resume();

		assertNull(main.get().getFragmentManager().findFragmentById(R.id.content_frame));
		// The first start request was taken off the shadow's queue earlier, so this one is the new
		// launch.
		assertEquals(Authentication.class.getName(), shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
