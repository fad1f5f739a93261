package com.quanetix.android.savables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.SampleData;
import com.quanetix.stubs.StubServer;

import java.io.File;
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
	private static StubServer server;
	private static int accounts = 0;

	static synchronized StubServer server() throws Exception {
		baseUrl();
		return server;
	}

	static synchronized String baseUrl() throws Exception {
		if (server == null) {
			server = new StubServer(new SampleData(SampleData.defaultDir()));
			server.start(0);
		}
		return server.baseUrl();
	}

	/** A new account of the stub server (as registration makes one) for titles 101 and 201. */
	static synchronized String newAccount() throws Exception {
		SampleData.Account a = new SampleData.Account();
		a.customerKey = "svtest" + (++accounts);
		a.titles.add(101);
		a.titles.add(201);
		server().data.accounts.put(a.customerKey, a);
		return a.customerKey;
	}

	/** Writes the props (base_url -> stub, customer key) and drops the app's cached singletons. */
	static void signIn(Context c, String key) throws Exception {
		String props = "base_url=" + baseUrl() + "\ncustomer_key=" + key + "\ndonesyncing=true\n";
		OutputStream out = new FileOutputStream(UBActivity.getAppDir(c) + PropsLoader.PROPS_FILE_NAME);
		out.write(props.getBytes("UTF-8"));
		out.close();
		// a device has an ANDROID_ID; Robolectric's host leaves it unset
		android.provider.Settings.Secure.putString(c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "savables-test-device");
		reset(PropsLoader.class, "instance");
		reset(com.quanetix.android.sync.SyncFavorites.class, "instance");
		reset(com.quanetix.android.record.FavoritesDeletedDB.class, "instance");
		SyncNotes.resetInstance();
	}

	/**
	 * Signs in (with a new account, or the given key) and puts the content sample titles 101 and 201 and the account's resources (notes
	 * among them) on the device as a sync leaves them.
	 */
	static String install(Context c) throws Exception {
		String key = newAccount();
		install(c, key);
		return key;
	}

	static void install(Context c, String key) throws Exception {
		signIn(c, key);
		String d = UBActivity.getDataDir(c);
		new File(d).mkdirs();
		SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d, "cats.db"), null);
		cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
		SQLiteDatabase dbs = SQLiteDatabase.openOrCreateDatabase(new File(d, "sqlitedbs.db"), null);
		dbs.execSQL("CREATE TABLE IF NOT EXISTS dbs(catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
		for (SampleData.Title t : server().data.titles) {
			if (t.code != 101 && t.code != 201)
				continue;
			ContentValues cv = new ContentValues();
			cv.put("code", t.code);
			cv.put("name", t.name);
			cv.put("version", t.version);
			cv.put("resid", t.resid);
			cv.put("kind", t.kind);
			cats.insert("cats", null, cv);
			for (java.util.Map.Entry<String, byte[]> f : t.files.entrySet()) {
				try (FileOutputStream out = new FileOutputStream(new File(d, f.getKey()))) {
					out.write(f.getValue());
				}
				if ("sql".equals(t.kind)) {
					ContentValues r = new ContentValues();
					r.put("catcode", t.code);
					r.put("dbname", f.getKey());
					r.put("version", t.version);
					dbs.insert("dbs", null, r);
				}
			}
		}
		cats.close();
		dbs.close();
		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(c);
		SQLiteDatabase res = SQLiteDatabase.openDatabase(new File(d, ResourceDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (SampleData.Resource r : server().data.resources) {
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
		CategoriesDB.resetInstance();
		MedlineDB.resetInstance();
		reset(FavoritesAndMedlineModel.class, "instance");
		UBActivity.recheckResources(c);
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
