package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account jobs: sign in, sign up, reminder, password change, sign out, token, push id. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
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
		assertNotNull(main.getFragmentManager().findFragmentByTag(main.getResources().getStringArray(R.array.drawer_lables)[0]));
	}
}
