package com.norrarix;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;
import com.norrarix.utils.Application;
import com.norrarix.utils.SimpleCipher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The transport rules of utils.AsyncTask and its request tasks. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A request with no usable answer goes to the fail listener (sign-in: the internet alert), not
	 * to the error or success one: with no network it is not sent at all, with the server down it
	 * is refused, and an HTTP 500 is a failure even when its body is an error envelope.
	 */
	@Test
	public void noUsableAnswerFailsSignIn() throws Exception {
		Authentication auth = CloudRun.openSignIn(Robolectric.buildActivity(Main.class).setup().get()).get();
		CloudRun.signUp(auth, "ann@example.com");

		ConnectivityManager connectivity = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is saved and restored, so only this first attempt runs without it.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		CloudRun.submitSignIn(auth, "ann@example.com", CloudRun.PASSWORD, R.string.alert_internetNeeded);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// With the server gone, the request is refused at connect.
		server.stop();
		CloudRun.submitSignIn(auth, "ann@example.com", CloudRun.PASSWORD, R.string.alert_internetNeeded);

		// Binds the port the app's settings point at, so requests reach this stub.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", CloudServer.settingsPort()), 0);
		failing.createContext("/", exchange -> {
			JsonObject envelope = new JsonObject();
			// The body is a well-formed encrypted error envelope. Only the 500 status makes this
			// attempt a failure rather than an error.
			envelope.addProperty("data", SimpleCipher.encrypt("{\"error\":{\"type\":\"server\",\"code\":500}}"));
			byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		failing.start();
		try {
			CloudRun.submitSignIn(auth, "ann@example.com", CloudRun.PASSWORD, R.string.alert_internetNeeded);
		} finally {
			// Stopped in finally with no delay, so the port is freed even if the attempt fails.
			failing.stop(0);
		}
		// None of the three attempts signed Ann in, so the sign-in screen stays open.
		assertFalse(auth.isFinishing());
	}

	/** The plain json of requests and answers (password, tokens, rows) is not written to the system log. */
	@Test
	public void plainPayloadsNotLogged() {
		CloudRun.signedIn("ann@example.com");
		// Read after sign-in, so the log already holds everything the sign-in requests wrote.
		String token = Application.getAccessToken();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// String.valueOf turns a null message into "null" instead of throwing.
			assertFalse(item.msg, String.valueOf(item.msg).contains(CloudRun.PASSWORD) || String.valueOf(item.msg).contains(token));
		}
	}
}
