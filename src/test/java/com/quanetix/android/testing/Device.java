package com.quanetix.android.testing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shared test fixture: plays the host's part of a device (the stub content server on
 * 127.0.0.1, free storage, a device id) and can bring the app to "signed in and synced" by running
 * the app's own sync for the sample account.
 */
public class Device {
	/**
	 * The sample account's customer key (stubs/data/sync/accounts.json), subscribed to 101, 201, 602,
	 * 701 and journal 801.
	 */
	public static final String SAMPLE_CUSTOMER_KEY = "qx7sample";
	/** An account whose subscription has expired, and one without subscriptions. */
	public static final String EXPIRED_CUSTOMER_KEY = "qx7expired";
	public static final String NO_TITLES_CUSTOMER_KEY = "qx7none";
	/** The registration inventory the stub knows (stubs/data/sync/accounts.json). */
	public static final String SAMPLE_INVENTORY_ID = "qref";
	/** The device's ANDROID_ID. */
	public static final String DEVICE_ID = "9e4c1d7a02b35f68";

	private static StubServer server;
	private static SampleData data;

	/** Starts the stub server once per JVM; its base URL, ending in "/". */
	public static synchronized String server() {
		if (server == null) {
			try {
				data = new SampleData(SampleData.defaultDir());
				StubServer s = new StubServer(data);
				s.start(0);
				server = s;
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start", e);
			}
		}
		return server.baseUrl();
	}

	/** The running stub server (tests may wrap one of its routes and put it back). */
	public static StubServer stub() {
		server();
		return server;
	}

	/** The stub server's sample data (accounts, titles, resources, received uploads). */
	public static SampleData data() {
		server();
		return data;
	}

	/**
	 * A freshly installed app: the props file a first run writes, with base_url pointing at the
	 * stub; free space on the external and data storage; the device id; no cached singletons.
	 */
	public static void freshInstall(Context c) {
		String base = server();
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		settle();
		long blocks = 1L << 20; // 4 GiB of 4 KiB blocks
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) blocks, (int) blocks, (int) blocks);
		ShadowStatFs.registerStats(c.getFilesDir(), (int) blocks, (int) blocks, (int) blocks);
		ShadowStatFs.registerStats(new File(UBActivity.getDataDir(c.getString(com.quanetix.android.R.string.base_data_dir),
				c.getString(com.quanetix.android.R.string.creator_id))), (int) blocks, (int) blocks, (int) blocks);

		Properties p = new Properties();
		p.setProperty(Property.base_url.name(), base);
		p.setProperty(Property.du.name(), "0");
		p.setProperty(Property.dustats.name(), "0");
		p.setProperty(Property.rating_open_ctr.name(), "1");
		p.setProperty(Property.preview_status.name(), "0");
		try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), PropsLoader.PROPS_FILE_NAME))) {
			p.store(out, "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		resetSingletons();
	}

	/**
	 * Lets the app's worker threads that an earlier test left busy (not those asleep between polls)
	 * end, and runs what they posted back, before this test sets up: else they act later on this
	 * test's device.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 10000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE)
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drops the app's cached singletons so they read the device's current files. */
	public static void resetSingletons() {
		PropsLoader.resetInstance();
		ResourceDB.resetInstance();
		CategoriesDB.resetInstance();
		BadgePropsLoader.resetInstance();
		SyncNotes.resetInstance();
	}

	/** freshInstall, then the sample account signed in and synced by the app's own sync. */
	public static void synced(Context c) {
		freshInstall(c);
		signInAndSync(c, SAMPLE_CUSTOMER_KEY);
	}

	/**
	 * Stores the key as the sign-in views do (PropsLoader.setCustomerKey) and runs SyncActivity's
	 * sync to its end; throws when it does not finish.
	 */
	public static void signInAndSync(Context c, String customerKey) {
		PropsLoader props = PropsLoader.getProperties(c);
		props.setCustomerKey(c, customerKey);
		props.save(c);
		bindableSyncService(c);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<SyncActivity> sync = Robolectric.buildActivity(SyncActivity.class).setup();
		try {
			waitUntil(() -> {
				PropsLoader pl = PropsLoader.getProperties(c);
				return pl.getProperty(Property.donesyncing, "false").equals("true")
						&& !pl.containsKey(Property.syncing) && pl.containsKey(Property.acct_info_email);
			}, 60000, "the sync of " + customerKey + " did not finish");
			// the workers save the props file after they set the values: it holds them once they end
			waitUntil(() -> {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (!before.contains(t) && t.getName().startsWith("Thread-"))
						return false;
				return true;
			}, 30000, "the sign-in's workers did not end");
		} finally {
			sync.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		resetSingletons();
	}

	/**
	 * Makes bindService(SyncService) reach a real SyncService, as the framework does: the host's
	 * part under Robolectric. Returns the service.
	 */
	public static SyncService bindableSyncService(Context c) {
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		IBinder binder = service.onBind(new Intent(c, SyncService.class));
		shadowOf((Application) c.getApplicationContext()).setComponentNameAndServiceForBindService(
				new ComponentName(c, SyncService.class), binder);
		return service;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper and waits for worker threads until the condition holds. */
	public static void waitUntil(Condition condition, long timeoutMs, String what) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.holds())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError(what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
