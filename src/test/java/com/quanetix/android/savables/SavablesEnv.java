package com.quanetix.android.savables;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Savables test state on the shared Device fixture: each test gets an account of its own (as
 * registration makes one), so what the stub server keeps for one test's favorites and notes does
 * not reach another.
 */
class SavablesEnv {
	private static int accounts = 0;

	/** A new account of the stub server for the content titles 101 and 201. */
	static synchronized String newAccount() {
		SampleData.Account a = new SampleData.Account();
		a.customerKey = "svtest" + (++accounts);
		a.email = a.customerKey + "@example.org";
		a.titles.add(101);
		a.titles.add(201);
		Device.data().accounts.put(a.customerKey, a);
		return a.customerKey;
	}

	/** A new account, signed in and synced by the app's own sync; its key. */
	static String install(Context c) throws Exception {
		String key = newAccount();
		resetSingletons();
		Device.freshInstall(c);
		Device.signInAndSync(c, key);
		resetSingletons();
		Device.resetSingletons();
		UBActivity.recheckResources(c);
		return key;
	}

	/** A fresh install with a new account's key stored, not synced; its key. */
	static String signIn(Context c) throws Exception {
		String key = newAccount();
		resetSingletons();
		Device.freshInstall(c);
		PropsLoader props = PropsLoader.getProperties(c);
		props.setCustomerKey(c, key);
		props.save(c);
		Device.resetSingletons();
		return key;
	}

	/** The savables singletons Device does not know of (they keep the first context given). */
	static void resetSingletons() throws Exception {
		reset(SyncFavorites.class, "instance");
		reset(FavoritesDeletedDB.class, "instance");
		reset(FavoritesAndMedlineModel.class, "instance");
		MedlineDB.resetInstance();
	}

	/**
	 * Waits for the favorites and notes syncs the test started in the background, so none of them
	 * reads the props through this test's context while a later test runs.
	 */
	static void drain(Context c) throws Exception {
		Thread.sleep(200);
		synchronized (SyncFavorites.getSyncFavorites(c)) {
		}
		synchronized (SyncNotes.getSyncNotes(c)) {
		}
	}

	/** Runs change while the stub server takes the app's next request to its apis, then answers it. */
	static void duringTheNextRequest(Runnable change) {
		StubServer.Route apis = Device.stub().routeAt("/apis");
		Device.stub().route("/apis", r -> {
			Device.stub().route("/apis", apis);
			change.run();
			return apis.handle(r);
		});
	}

	static void reset(Class<?> cls, String field) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A POST to the stub's apis as another device of the same customer would send it. */
	static JSONObject post(String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(Device.server() + "apis").openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(s.hasNext() ? s.next() : "");
	}
}
