package com.norrarix;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.AppLogHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The people jobs across two accounts: A invites B as helper (J38), B accepts from the helpee list (J39), each hears of it by push (J41 types 1, 2). */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	private static final String ANN = "ann@example.com";
	private static final String BOB = "bob@example.com";

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The one notification of the type that the push fetched and stored, decoded (numbers come back as Double). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Object> storedNotification(int type) {
		// This counts the whole table, not one type. The second call, made after switching back to
		// Ann, passes only if Bob's stored request is gone.
		Cursor stored = new GcmNotifications().fetchAll();
		assertEquals(1, stored.getCount());
		// The cursor starts before the first row and must be moved before it is read.
		stored.moveToFirst();
		assertEquals(type, stored.getInt(stored.getColumnIndex(GcmNotifications.COL_TYPE)));
		return (Map) AppLogHandler.decode(stored.getString(stored.getColumnIndex(GcmNotifications.COL_DATA)));
	}

	private static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void helperInvitedAcceptedAndBothToldByPush() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Authentication auth = CloudRun.openSignIn(main).get();
		CloudRun.signUp(auth, ANN);
		// Both accounts are created on this one phone before Ann signs in.
		CloudRun.signUp(auth, BOB);
		CloudRun.signIn(main, auth, ANN, CloudRun.PASSWORD);

		// A (profile complete) invites B from the SOS tab's helper list
		CloudRun.saveProfile("Ann", "Please help", "ann-photo");
		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		CloudRun.addHelper(main, "Bob", BOB, "5550001234");
		CloudRun.sync();

		// B, on this phone now, hears of the request and finds A pending in the helpee list
		main = CloudRun.switchAccount(main, BOB);
		CloudRun.push(main, "1");
		// The push fetch is asynchronous, so the test waits for the stored row.
		CloudRun.waitFor(() -> new GcmNotifications().fetchAll().getCount() > 0);
		Map<String, Object> request = storedNotification(GcmNotifications.TYPE_REQUEST);
		assertEquals(ANN, request.get("temail"));
		assertEquals("Ann", request.get("tname"));
		assertEquals(main.getString(R.string.toast_notification_helperRequest), ShadowToast.getTextOfLatestToast());

		CloudRun.openSosScreen(main, R.id.sos_helpeelist);
		ListView helpees = (ListView) main.findViewById(R.id.helpeesList);
		assertEquals(View.VISIBLE, helpees.getVisibility());
		assertEquals(1, helpees.getAdapter().getCount());
		View row = helpees.getAdapter().getView(0, null, helpees);
		assertEquals("Ann", label(row, R.id.helpeeNameLabel));
		assertEquals(ANN, label(row, R.id.helpeeEmailLabel));
		// The status label is looked up by the status constant, as the list row shows it.
		assertEquals(Helps.STATUS_LABEL[Helps.STATUS_PENDING], label(row, R.id.helpeeStatusLabel));

		// B accepts; the change goes up
		CloudRun.contextItem(helpees, 0, R.id.sos_helpeeAccept);
		assertEquals(Helps.STATUS_LABEL[Helps.STATUS_ACCEPTED], label(helpees.getAdapter().getView(0, null, helpees), R.id.helpeeStatusLabel));
		CloudRun.sync();
		List<Map<String, String>> invitations = server.rows(ANN, Helps.TABLE_NAME);
		// The server row holds the status as text. After the accept, Ann's invitation row reads
		// "1".
		assertEquals("1", invitations.get(0).get("status"));

		// A hears of the answer and sees B accepted in the helper list
		main = CloudRun.switchAccount(main, ANN);
		CloudRun.push(main, "2");
		CloudRun.waitFor(() -> new GcmNotifications().fetchAll().getCount() > 0);
		Map<String, Object> response = storedNotification(GcmNotifications.TYPE_RESPONSE);
		assertEquals(BOB, response.get("hemail"));
		assertEquals(Helps.ACTION_ACCEPT, ((Number) response.get("action")).intValue());
		assertEquals(main.getString(R.string.toast_notification_helperResponse), ShadowToast.getTextOfLatestToast());

		CloudRun.openSosScreen(main, R.id.sos_helperlist);
		ListView helpers = (ListView) main.findViewById(R.id.helpersList);
		assertEquals(1, helpers.getAdapter().getCount());
		row = helpers.getAdapter().getView(0, null, helpers);
		assertEquals(BOB, label(row, R.id.helperEmailLabel));
		assertEquals(Helps.STATUS_LABEL[Helps.STATUS_ACCEPTED], label(row, R.id.helperStatusLabel));
	}
}
