package com.quanetix.android.savables;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Test state for the savables tests: the stub server (once per JVM) and a props file pointing the
 * app at it with a customer key, as a sync would leave them.
 */
class SavablesEnv {
	static final String KEY = "SAVE1234";
	private static StubServer server;

	static synchronized String baseUrl() throws Exception {
		if (server == null) {
			server = new StubServer(new SampleData(SampleData.defaultDir()));
			server.start(0);
		}
		return server.baseUrl();
	}

	/** Writes the props (base_url -> stub, customer key) and drops the app's cached singletons. */
	static void signIn(Context c, String key) throws Exception {
		String props = "base_url=" + baseUrl() + "\ncustomer_key=" + key + "\n";
		OutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME);
		out.write(props.getBytes("UTF-8"));
		out.close();
		reset(PropsLoader.class, "instance");
		reset(com.quanetix.android.sync.SyncFavorites.class, "instance");
		reset(com.quanetix.android.record.FavoritesDeletedDB.class, "instance");
		SyncNotes.resetInstance();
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
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + "apis").openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(s.hasNext() ? s.next() : "");
	}
}
