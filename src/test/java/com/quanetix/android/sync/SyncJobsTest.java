/*
 * Robolectric tests of the sync job as seen from SyncActivity and MainActivity: a full sync, a
 * cancel partway through, a refused profile, a failed title download, and the update check with
 * its stats upload. Tests start from Device.synced or Device.freshInstall. runSync stores a key
 * and waits until the cancel button's label turns to the done label. Results are read back through
 * catCodes from cats.db, through text from the phase line, from stored properties, and from the
 * sample data. Tests that change a stub route or a sample title put it back in a finally block, so
 * the change does not outlive the test.
 */
package com.quanetix.android.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync, its cancel and failures, the update check, account info, stats, push. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * There is no shared reset here, so each test chooses its own starting state.
	 */
	private Context c;

	@Before
	public void install() {
		c = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the category codes in cats.db in ascending order, or an empty list when the file
	 * does not exist, as after a fresh install. The database is opened read-only, so the check
	 * cannot change what it inspects.
	 */
	private List<Integer> catCodes() {
		List<Integer> codes = new ArrayList<>();
		File f = new File(UBActivity.getDataDir(c) + "cats.db");
		if (!f.exists())
			return codes;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = db.rawQuery("SELECT code FROM cats ORDER BY code", null);
		while (cur.moveToNext())
			codes.add(cur.getInt(0));
		cur.close();
		db.close();
		return codes;
	}

	/**
	 * Phase line of SyncActivity, where the end of a sync, a cancel or a failure reason is shown.
	 */
	private String text(SyncActivity a) {
		return ((TextView) a.findViewById(R.id.sync_phase_text_view)).getText().toString();
	}

	/** Starts SyncActivity on the stored key and waits until its service has reported the end. */
	private SyncActivity runSync(String key) {
		// The key is saved before SyncActivity is built, so the activity starts on that key.
		PropsLoader p = PropsLoader.getProperties(c);
		p.setCustomerKey(c, key);
		p.save(c);
		Device.bindableSyncService(c);
		ActivityController<SyncActivity> ctl = Robolectric.buildActivity(SyncActivity.class).setup();
		// The cancel button's label turns to sync_done at the end whatever the outcome, so that
		// label serves as the end signal for successes and refusals alike.
		Device.waitUntil(() -> ((Button) ctl.get().findViewById(R.id.sync_cancel_b)).getText().toString()
				.equals(c.getString(R.string.sync_done)), 60000, "sync did not end");
		return ctl.get();
	}

	/**
	 * The expected codes follow the order of titlesOf, while catCodes sorts by code, so this
	 * equality also needs titlesOf to list codes in ascending order. After the sync, MainActivity
	 * must no longer send the launch to SyncActivity; a null next intent counts as staying home.
	 */
	@Test
	public void syncBringsTheSubscribedCategoriesHome() {
		Device.synced(c);
		SampleData data = Device.data();
		SampleData.Account acc = data.account(Device.SAMPLE_CUSTOMER_KEY);
		List<Integer> expected = new ArrayList<>();
		for (SampleData.Title t : data.titlesOf(acc))
			expected.add(t.code);
		assertEquals(expected, catCodes());
		// the new titles' rows show their badges
		assertEquals("1", BadgePropsLoader.getProperties(c).getProperty("101"));
		PropsLoader p = PropsLoader.getProperties(c);
		assertEquals(serverKeysum(), p.getSyncKeysum());
		assertTrue(new File(UBActivity.getAppDir(c) + Profile.PROFILE_FILE_NAME).exists());
		// account info stored for the drawer; no push token, so no push registration
		assertEquals(acc.email, p.getProperty(Property.acct_info_email, ""));
		assertFalse(data.pushTokens.containsKey(acc.customerKey));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertTrue("home sent to " + next, next == null || !next.getComponent().getClassName().equals(SyncActivity.class.getName()));
		assertTrue(new CategoryNonTabletListModel(main).getNumCats() >= expected.size());
	}

	/**
	 * Reads the whole response body as one token, because the \A delimiter matches only at the
	 * start of the input. An empty body makes next() throw; that, like any network error, is
	 * rethrown as IllegalStateException and fails the test.
	 */
	private static String serverKeysum() {
		try {
			java.net.URL u = new java.net.URL(Device.server() + "apis/keysum?ck=" + Device.SAMPLE_CUSTOMER_KEY + "&pl=an");
			return new java.util.Scanner(u.openStream(), "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void cancelStopsTheSyncWithoutMarkingItDone() throws Exception {
		Device.freshInstall(c);
		StubServer stub = Device.stub();
		// The original handler is saved so the blocking wrapper can delegate to it and the finally
		// block can put it back.
		StubServer.Route keep = stub.routeAt("/cogniq/keep");
		CountDownLatch reached = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The wrapper counts down reached when the first keep request arrives, then holds that
		// request until release fires or 30 seconds pass, so the cancel is pressed while the sync
		// is certainly under way.
		stub.route("/cogniq/keep", r -> {
			reached.countDown();
			release.await(30, TimeUnit.SECONDS);
			return keep.handle(r);
		});
		try {
			PropsLoader p = PropsLoader.getProperties(c);
			p.setCustomerKey(c, Device.SAMPLE_CUSTOMER_KEY);
			p.save(c);
			Device.bindableSyncService(c);
			ActivityController<SyncActivity> ctl = Robolectric.buildActivity(SyncActivity.class).setup();
			Button b = (Button) ctl.get().findViewById(R.id.sync_cancel_b);
			// the worker clears earlier cancels as it starts: cancel once it waits on its first request
			Device.waitUntil(() -> reached.getCount() == 0, 10000, "sync not started");
			b.performClick();
			// Idling delivers the click's cancel before the held request is let go.
			shadowOf(Looper.getMainLooper()).idle();
			release.countDown();
			Device.waitUntil(() -> b.getText().toString().equals(c.getString(R.string.sync_done)), 60000, "sync did not end");
			assertEquals(c.getString(R.string.update_canceled), text(ctl.get()));
		} finally {
			// Counting down a second time does nothing once the latch is at zero, and frees a held
			// worker if an earlier step failed.
			release.countDown();
			stub.route("/cogniq/keep", keep);
		}
		// A cancelled sync must leave donesyncing not "true", no keysum and no categories.
		PropsLoader p = PropsLoader.getProperties(c);
		assertFalse(p.getProperty(Property.donesyncing, "false").equals("true"));
		assertEquals("", p.getSyncKeysum());
		assertEquals(new ArrayList<Integer>(), catCodes());
	}

	@Test
	public void aRefusedProfileShowsWhyAndDownloadsNothing() {
		Device.freshInstall(c);
		// The expired key is refused before any download, and the server's reason is shown word
		// for word as the phase text.
		SyncActivity a = runSync(Device.EXPIRED_CUSTOMER_KEY);
		assertEquals("This subscription has expired.", text(a));
		assertFalse(PropsLoader.getProperties(c).getProperty(Property.donesyncing, "false").equals("true"));
		assertTrue(catCodes().isEmpty());
	}

	@Test
	public void aFailedTitleDownloadShowsTheSyncIsIncomplete() {
		Device.freshInstall(c);
		StubServer stub = Device.stub();
		StubServer.Route get = stub.routeAt("/syncdb/get");
		// Every /syncdb/get answers HTTP 500 for the whole run; the finally block restores the
		// route even if runSync times out.
		stub.route("/syncdb/get", r -> StubServer.Reply.status(500));
		SyncActivity a;
		try {
			a = runSync(Device.SAMPLE_CUSTOMER_KEY);
		} finally {
			stub.route("/syncdb/get", get);
		}
		// The " (1)" suffix reports one failure. Title 101 must be absent from both the record
		// store and cats.db while 201 is present, and no keysum may be stored.
		assertEquals(c.getString(R.string.update_incomplete) + " (1)", text(a));
		assertNull(SQLiteDB.getRecByCatcode(101, c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c)));
		assertFalse(catCodes().contains(101));
		assertTrue(catCodes().contains(201));
		assertEquals("", PropsLoader.getProperties(c).getSyncKeysum());
	}

	@Test
	public void updateCheckComparesTheKeysumAndFetchesWhatChanged() {
		Device.synced(c);
		// Records one use of category 101, item 1001, so the refresh has a count to upload; the
		// server's stats must then hold an entry that starts with the key and a bar and contains
		// "101,1001,1".
		new Statistics().incrementCount(c, 101, 1001);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Consumes whatever MainActivity started at launch, so the later peek sees only the intent
		// started by the update.
		shadowOf(main).getNextStartedActivity();

		// With nothing changed, the server keysum matches the stored one, so the refresh ends with
		// the up-to-date toast.
		main.onRefresh();
		Device.waitUntil(() -> c.getString(R.string.content_up_to_date).equals(ShadowToast.getTextOfLatestToast()),
				20000, "no 'up to date'");
		assertTrue(Device.data().stats.toString(), Device.data().stats.stream()
				.anyMatch(s -> s.startsWith(Device.SAMPLE_CUSTOMER_KEY + "|") && s.contains("101,1001,1")));

		SampleData.Title t = Device.data().title(101);
		// Raising title 101's version changes the server keysum, which brings up the update
		// dialog; the finally block lowers it again so the sample data is left as found.
		t.version++;
		try {
			main.onRefresh();
			Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000, "no update dialog");
			// Accepting the dialog starts SyncActivity. The test builds it from that same intent
			// and waits until the local record of 101 has the raised version and the syncing flag
			// is gone.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Device.waitUntil(() -> {
				Intent i = shadowOf(main).peekNextStartedActivity();
				return i != null && i.getComponent().getClassName().equals(SyncActivity.class.getName());
			}, 20000, "update did not open SyncActivity");
			Device.bindableSyncService(c);
			ActivityController<SyncActivity> ctl = Robolectric.buildActivity(SyncActivity.class,
					shadowOf(main).getNextStartedActivity()).setup();
			Device.waitUntil(() -> {
				SQLiteRec r = SQLiteDB.getRecByCatcode(101, c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c));
				return r != null && r.getVersion() == t.version
						&& !PropsLoader.getProperties(c).containsKey(Property.syncing);
			}, 60000, "changed title not fetched");
			assertEquals(serverKeysum(), PropsLoader.getProperties(c).getSyncKeysum());
		} finally {
			t.version--;
		}
	}
}
