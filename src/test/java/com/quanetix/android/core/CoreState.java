package com.quanetix.android.core;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.testing.Device;
import com.quanetix.stubs.SampleData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The core tests' device: the sync area's Device (stub server, fresh install, the app's own sync),
 * and for the list rules a given state as a sync leaves it (key, donesyncing, D/cats.db, D/res.db).
 */
class CoreState {
	static final String CK = Device.SAMPLE_CUSTOMER_KEY;

	static String base() {
		return Device.server();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh install (Device): the host's part and the first run's props, base_url at the stub. */
	static PropsLoader freshInstall() {
		Device.freshInstall(app());
		return PropsLoader.getProperties(app());
	}

	/** The sample account signed in and synced by the app's own sync (Device). */
	static void sampleSynced() {
		Device.synced(app());
	}

	/**
	 * A synced device: the key, donesyncing, the stub's titles of these codes in D/cats.db, and in
	 * D/res.db the stub's first row of each TYPE, or a row "TYPE=extra" as given.
	 */
	static PropsLoader synced(int[] codes, String... rows) throws Exception {
		PropsLoader props = freshInstall();
		props.setCustomerKey(app(), CK);
		props.setProperty(PropsLoader.Property.donesyncing, "true");
		props.save(app());
		String d = UBActivity.getDataDir(app());
		new File(d).mkdirs();
		SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d + CategoriesDB.DB_NAME), null);
		cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
		cats.execSQL("DELETE FROM cats");
		for (int code : codes) {
			SampleData.Title t = Device.data().title(code);
			cats.execSQL("INSERT INTO cats VALUES (?,?,?,?,?)", new Object[]{t.code, t.name, t.version, t.resid, t.kind});
		}
		cats.close();
		ResourceDB.getResourceDB(app());
		SQLiteDatabase res = SQLiteDatabase.openDatabase(d + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		res.execSQL("DELETE FROM " + ResourceDB.DB_TABLE_NAME);
		int id = 9901;
		for (String row : rows) {
			ContentValues v = new ContentValues();
			int eq = row.indexOf('=');
			if (eq > 0) {
				v.put("id", id++);
				v.put("type", row.substring(0, eq));
				v.put("extra", row.substring(eq + 1));
				v.put("blob", row.substring(eq + 1).getBytes("UTF-8"));
			} else
				for (SampleData.Resource r : Device.data().resources)
					if (r.type.equals(row)) {
						v.put("id", r.id);
						v.put("type", r.type);
						v.put("extra", r.extra);
						v.put("blob", r.blob);
						break;
					}
			v.put("version", 1);
			res.insert(ResourceDB.DB_TABLE_NAME, null, v);
		}
		res.close();
		CategoriesDB.resetInstance();
		Device.resetSingletons();
		return props;
	}

	/** MainActivity as the launcher starts it. */
	static ActivityController<MainActivity> launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i);
		shadowOf(c.get()).setIsTaskRoot(true);
		return c.setup();
	}

	/** Runs the main looper for ms of app time while worker threads get real time. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
