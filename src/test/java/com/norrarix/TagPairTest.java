package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.activities.Main;
import com.norrarix.fragments.Home;
import com.norrarix.resources.SafeZone;
import com.norrarix.resources.User;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;
import com.norrarix.utils.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** J12 Home's tag list and J13 pairing a tag, and the rules pairing rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudRun.FrameworkActivity.class)
public class TagPairTest {

	private static final String EMAIL = "ann@example.com";
	/**
	 * The code a scan yields. A tag's advertising must carry the same code to be taken, and the
	 * code also names the tag's photo file on the server and in storage.
	 */
	private static final String QR = "FBT2024A7K9Q3XZ1";
	private static final String MAC = "C4:BE:84:12:34:56";

	private CloudServer server;
	private Main main;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		main = CloudRun.signedInForTags(EMAIL);
	}

	@After
	public void tearDown() {
		CloudRun.stopServices();
		server.stop();
	}

	private ListView tagList() {
		return (ListView) main.findViewById(R.id.tagList);
	}

	private int tagRows() {
		// Counts rows in the local table, not in the list, so a refused pairing is checked where
		// it would have been saved.
		return new Tags().fetchAll().getCount();
	}

	/** J12: an empty table shows the no-item text; a paired tag's row shows its name, badge, photo, signal and battery. */
	@Test
	public void homeListsTags() {
		assertEquals(View.VISIBLE, main.findViewById(R.id.tagNoitem).getVisibility());
		assertEquals(View.INVISIBLE, tagList().getVisibility());

		FakeTag tag = FakeTag.basic(MAC, QR);
		CloudRun.addTag(main, tag, "Keys");
		// The signal bar asserted below follows from these two readings; changing either may
		// change the expected drawable.
		tag.signal(-60);
		tag.signal(-75);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.INVISIBLE, main.findViewById(R.id.tagNoitem).getVisibility());
		View row = tagList().getChildAt(0);
		assertEquals("Keys", ((TextView) row.findViewById(R.id.tagNameLabel)).getText().toString());
		// Drawables have no value equality, so each is checked by the resource it was made from.
		assertEquals(R.drawable.profile_belonging, shadowOf(row.findViewById(R.id.tagProfileBadge).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail).getVisibility());
		assertEquals(R.drawable.bar_3, shadowOf(row.findViewById(R.id.tagLevel).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btr_100, shadowOf(row.findViewById(R.id.btrLevel).getBackground()).getCreatedFromResId());
	}

	/**
	 * J12: a row the list reuses for another tag shows that tag alone: a faded row of Keys (out of
	 * range, with a safe zone, its photo still downloading) taken for Bag, in range, without zones.
	 */
	@Test
	public void reusedRowShowsItsOwnTag() {
		FakeTag keys = FakeTag.basic(MAC, QR);
		CloudRun.addTag(main, keys, "Keys");
		CloudRun.addTag(main, FakeTag.basic("C4:BE:84:65:43:21", "FBT2024B1X2Y3Z4W"), "Bag");
		// Waits until Keys' photo is on the server, so a later bind has a file to download.
		CloudRun.waitFor(() -> server.file(QR) != null);
		TagManager.getTag(MAC).getSZ().add("5001", new SafeZone());
		keys.inRange(false);
		// The row is read only once the tag reports itself disconnected, so it is faded by then.
		CloudRun.waitFor(() -> !TagManager.getTag(MAC).isConnected());

		View row = tagList().findViewWithTag(MAC);
		// Only Keys and Bag are listed, so the rows sit at 0 and 1. If Keys is at 0, then 1 -
		// keysAt puts Bag at 1, and the other way round.
		int keysAt = tagList().indexOfChild(row);
		ImageView photo = (ImageView) row.findViewById(R.id.thumbnail);
		Drawable bagPhoto;
		// As the list recycles the row: bound for Keys (its photo download held up at the server), then for Bag.
		synchronized (server) {
			// Deleting the stored photo makes the Keys bind start a fresh download.
			Device.getStorageDir(QR).delete();
			tagList().getAdapter().getView(keysAt, row, tagList());
			tagList().getAdapter().getView(1 - keysAt, row, tagList());
			shadowOf(Looper.getMainLooper()).idle();
			bagPhoto = photo.getDrawable();
		}
		// The downloader takes one file at a time: once a later one is done, Keys' download is over.
		AtomicBoolean queueDone = new AtomicBoolean();
		// "none" matches no file, so failing counts as finishing too: only the queue moving on
		// past Keys' download matters here.
		new QueueDownloader().downloadFile(new QueueDownloader.FileProperties("none", new QueueDownloader.FileProperties.OnFileDownload() {
			public void onDownload() {
				queueDone.set(true);
			}

			public void onFail() {
				queueDone.set(true);
			}
		}));
		CloudRun.waitFor(queueDone::get);

		// The faded look Keys had must not carry over to the row reused for Bag.
		assertEquals(1f, row.getAlpha(), 0.001f);
		// Keys has a safe zone and Bag has none, so this badge must be the one set for Bag.
		assertEquals(R.drawable.style_bg_safezoneoff, shadowOf(row.findViewById(R.id.safeZoneIdentifier).getBackground()).getCreatedFromResId());
		// The same object, not just an equal one: the late Keys download must not replace Bag's
		// photo.
		assertSame(bagPhoto, photo.getDrawable());
	}

	/** J13: add tag → scan the QR code → the tag is found, connected, paired with the user key, then saved, uploaded and synced. */
	@Test
	public void pairNewTag() {
		FakeTag tag = FakeTag.basic(MAC, QR);
		CloudRun.addTag(main, tag, "Keys");

		assertEquals(User.getSecretKey(), tag.getOwner());
		assertTrue(TagManager.getTag(MAC).isPaired());
		assertEquals(1, tagList().getAdapter().getCount());
		CloudRun.sync();
		List<Map<String, String>> rows = server.rows(EMAIL, Tags.TABLE_NAME);
		assertEquals(1, rows.size());
		assertEquals("Keys", rows.get(0).get("tag_name"));
		assertEquals(QR, rows.get(0).get("airpair"));
		assertEquals(MAC, rows.get(0).get("mac_address"));
		// The photo upload runs on its own after the sync, so it is awaited.
		CloudRun.waitFor(() -> server.file(QR) != null);
	}

	/** J13/J31: the battery the tag reports while it pairs is saved with it and synced. */
	@Test
	public void batteryIsSavedAtPairing() {
		FakeTag tag = FakeTag.basic(MAC, QR);
		// A level other than the 100 a basic tag shows, so the saved value must come from this
		// tag.
		tag.setBattery(35);
		CloudRun.addTag(main, tag, "Keys");

		// Battery is stored as text in the tags table.
		assertEquals("35", new Tags().fetchCol("mac_address = ?", new String[] { MAC }, "batterylvl"));
		CloudRun.sync();
		assertEquals("35", server.rows(EMAIL, Tags.TABLE_NAME).get(0).get("batterylvl"));
	}

	/** A Max tag takes its owner only on the commit that saving the form writes. */
	@Test
	public void maxTagIsCommittedOnSave() {
		FakeTag tag = FakeTag.max(MAC, QR);
		CloudRun.scanQr(main, QR);
		tag.advertise();
		CloudRun.waitForAlert(R.string.alert_tag_added);
		// After the tag is found, the owner is still unset until the form is saved.
		assertNull(tag.getOwner());

		CloudRun.takePhoto(main, R.id.tagPhoto);
		CloudRun.typeFocused(main, R.id.tagName, "Bag");
		shadowOf(main).clickMenuItem(R.id.tag_save);
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());

		assertEquals(User.getSecretKey(), tag.getOwner());
		// The commit is the last write to the action characteristic, and its first byte is 0.
		assertEquals(0, tag.lastWrite(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION)[0]);
		assertEquals("1", new Tags().fetchCol("airpair = ?", new String[] { QR }, "tag_model"));
	}

	/** J13: an add left (the app stopped) and come back to backs out to Home. */
	@Test
	public void addLeftAndResumedBacksOut() {
		CloudRun.scanQr(main, QR);
		// Main's controller, kept in its shadow: the app goes to the background and comes back.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(CloudRun.home(main).isResumed());
	}

	/** Only a code of exactly 16 characters opens the tag form. */
	@Test
	public void qrCodeOfWrongLengthIsRefused() {
		// Fifteen characters, one short of the scanned code used elsewhere.
		CloudRun.scanQr(main, "FBT2024A7K9Q3XZ");

		assertEquals(Application.getStringResourceById(R.string.alert_qrcode_notValid), ShadowToast.getTextOfLatestToast());
		assertTrue(CloudRun.home(main).isResumed());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** A tag already in the table is not searched for again. */
	@Test
	public void tagInTableIsNotAddedAgain() {
		CloudRun.addTag(main, FakeTag.basic(MAC, QR), "Keys");

		CloudRun.scanQr(main, QR);
		CloudRun.waitForAlert(Application.getStringResourceById(R.string.alert_tag_tagExist));

		// No scan callback was registered: the tag was found in the table before any search began.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());
		assertEquals(1, tagRows());
	}

	/** Only a tag whose advertising matches the code's airpair is taken; with none in 20 s the scan stops. */
	@Test
	public void noMatchingTagIn20Seconds() {
		FakeTag other = FakeTag.basic("C4:BE:84:65:43:21", "FBT2024B1X2Y3Z4W");
		CloudRun.scanQr(main, QR);
		// This tag's code differs from the scanned one, so it is heard but never connected.
		other.advertise();
		// Just short of the 20 s limit the scan must still be running. The second below crosses
		// the limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertFalse(other.isConnected());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CloudRun.waitForAlert(Application.getStringResourceById(R.string.alert_tag_notFound));

		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());
		assertEquals(0, tagRows());
	}

	/** A tag paired to another user answers the user key with "not matched": it is not paired or saved. */
	@Test
	public void tagOfAnotherUserIsRefused() {
		FakeTag tag = FakeTag.basic(MAC, QR).ownedBy("AnotherUsersKey1");
		CloudRun.scanQr(main, QR);
		tag.advertise();
		CloudRun.waitForAlert(Application.getStringResourceById(R.string.alert_tag_userNotMatched));

		assertEquals("AnotherUsersKey1", tag.getOwner());
		assertFalse(tag.isConnected());
		// After the "not matched" answer, nothing is written to the ID characteristic.
		assertTrue(tag.writes(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ID).isEmpty());
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());
		assertEquals(0, tagRows());
	}

	/** A tag that drops the link during the handshake: the form tells so, and the tag is let go. */
	@Test
	public void tagLostDuringHandshake() {
		// The link drops right after the user key is written, in the middle of the handshake.
		FakeTag tag = FakeTag.basic(MAC, QR).dropAfterWrite(TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID);
		CloudRun.scanQr(main, QR);
		tag.advertise();
		CloudRun.waitForAlert(Application.getStringResourceById(R.string.alert_tag_disconnectedAnonym));

		assertNull(tag.getOwner());
		// The dropped tag is not kept in the manager either.
		assertNull(TagManager.getTag(MAC));
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());
		assertEquals(0, tagRows());
	}
}
