package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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

import java.time.Duration;

/** J1: the app started with no account opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutAccountOpensSignIn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(Authentication.class.getName(), next.getComponent().getClassName());

		Authentication auth = Robolectric.buildActivity(Authentication.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.loginMenu).getVisibility());
		assertEquals(R.id.loginMenu, ((ViewFlipper) auth.findViewById(R.id.flipper)).getCurrentView().getId());
		assertEquals(View.VISIBLE, auth.findViewById(R.id.tvSignUp).getVisibility());
	}
}
