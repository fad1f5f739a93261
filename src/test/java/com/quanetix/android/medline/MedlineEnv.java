package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.SampleData;

import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The MEDLINE tests' device: the sample account signed in and synced by the app's own sync (or a
 * fresh install), optionally as the standalone MEDLINE app; and small helpers around it.
 */
class MedlineEnv {

	static String base() {
		return Device.server();
	}

	static String key() {
		return Device.SAMPLE_CUSTOMER_KEY;
	}

	static SampleData.Account account() {
		return Device.data().account(Device.SAMPLE_CUSTOMER_KEY);
	}

	/** Synced with the sample account (key true) or freshly installed; standalone: the MEDLINE app. */
	static void install(Context c, boolean signedIn, boolean standalone) {
		if (signedIn) Device.synced(c);
		else Device.freshInstall(c);
		if (standalone) {
			PropsLoader props = PropsLoader.getProperties(c);
			props.setProperty(PropsLoader.Property.inventory_id, "medl");
			props.save(c);
		}
		MedlineDB.resetInstance();
		ForuProfile.resetInstance();
	}

	/** Runs the main looper until the condition holds (worker threads post back to it). */
	static void waitFor(Callable<Boolean> condition) {
		Device.waitUntil(condition::call, 10000, "timed out");
	}

	/** The activity the given one started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !cls.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + i);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** A GET to the stub, as the server sees it. */
	static String get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
		try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
