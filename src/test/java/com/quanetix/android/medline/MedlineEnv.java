package com.quanetix.android.medline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The state a signed-in, synced device leaves for MEDLINE (props pointing at the stub server with a
 * sample account's key, the MEDLINE resources in res.db), and small waits for the screens' worker
 * threads.
 */
class MedlineEnv {
	private static StubServer server;
	private static SampleData data;

	static synchronized String base() throws Exception {
		if (server == null) {
			data = new SampleData(SampleData.defaultDir());
			server = new StubServer(data);
			server.start(0);
		}
		return server.baseUrl();
	}

	/** The first sample account (stubs/data/sync): customer_key, email, password. */
	static JSONObject account() throws Exception {
		for (File f : new File(SampleData.defaultDir(), "sync").listFiles())
			if (f.getName().endsWith(".json")) {
				JSONObject a = find(new JSONTokener(new String(Files.readAllBytes(f.toPath()), "UTF-8")).nextValue());
				if (a != null) return a;
			}
		throw new IllegalStateException("no sample account");
	}

	static String key() throws Exception {
		return account().getString("customer_key");
	}

	private static JSONObject find(Object o) throws Exception {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			if (j.has("customer_key")) return j;
			for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
				JSONObject a = find(j.get(it.next()));
				if (a != null) return a;
			}
		} else if (o instanceof org.json.JSONArray) {
			for (int i = 0; i < ((org.json.JSONArray) o).length(); i++) {
				JSONObject a = find(((org.json.JSONArray) o).get(i));
				if (a != null) return a;
			}
		}
		return null;
	}

	/** Props (base_url -> stub, customer key or none, standalone app or not) and res.db rows. */
	static void install(Context c, String key, boolean standalone) throws Exception {
		StringBuilder props = new StringBuilder("base_url=" + base() + "\ncreator_id=medltest\n");
		if (key != null) props.append("customer_key=").append(key).append('\n');
		if (standalone) props.append("inventory_id=medl\n");
		new File(UBActivity.getAppDir(c)).mkdirs();
		try (FileOutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME)) {
			out.write(props.toString().getBytes("UTF-8"));
		}
		PropsLoader.resetInstance();
		android.provider.Settings.Secure.putString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "medl0test0device");
		ShadowStatFs.registerStats(UBActivity.getDataDir(c), 100000, 100000, 100000);
		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(c);
		SQLiteDatabase res = SQLiteDatabase.openDatabase(UBActivity.getDataDir(c) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		for (SampleData.Resource r : data.resources) {
			if (!r.type.equals("MLC") && !r.type.equals("FRU") && !r.type.equals("JNL")) continue;
			ContentValues cv = new ContentValues();
			cv.put("id", r.id);
			cv.put("type", r.type);
			cv.put("version", r.version);
			cv.put("extra", r.extra);
			cv.put("blob", r.blob);
			res.insert(ResourceDB.DB_TABLE_NAME, null, cv);
		}
		res.close();
		ResourceDB.resetInstance();
		MedlineDB.resetInstance();
		ForuProfile.resetInstance();
	}

	/** A sample content title on the device as a sync leaves it (title file, cats.db, sqlitedbs.db). */
	static void installTitle(Context c, int code) throws Exception {
		String d = UBActivity.getDataDir(c);
		for (SampleData.Title t : data.titles) {
			if (t.code != code) continue;
			SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d, "cats.db"), null);
			cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
			cats.execSQL("INSERT OR REPLACE INTO cats VALUES(?,?,?,?,?)", new Object[]{t.code, t.name, t.version, t.resid, t.kind});
			cats.close();
			SQLiteDatabase dbs = SQLiteDatabase.openOrCreateDatabase(new File(d, "sqlitedbs.db"), null);
			dbs.execSQL("CREATE TABLE IF NOT EXISTS dbs(catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
			for (java.util.Map.Entry<String, byte[]> f : t.files.entrySet()) {
				try (FileOutputStream out = new FileOutputStream(new File(d, f.getKey()))) {
					out.write(f.getValue());
				}
				dbs.execSQL("INSERT OR REPLACE INTO dbs VALUES(?,?,?)", new Object[]{t.code, f.getKey(), t.version});
			}
			dbs.close();
			SQLiteDatabase res = SQLiteDatabase.openDatabase(d + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			for (SampleData.Resource r : data.resources)
				if (!r.type.equals("MLC") && !r.type.equals("FRU") && !r.type.equals("JNL"))
					res.execSQL("INSERT INTO resources(id,type,version,extra,blob) VALUES(?,?,?,?,?)",
						new Object[]{r.id, r.type, r.version, r.extra, r.blob});
			res.close();
		}
		ResourceDB.resetInstance();
		com.quanetix.android.category.CategoriesDB.resetInstance();
	}

	/** Runs the main looper until the condition holds (worker threads post back to it). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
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
