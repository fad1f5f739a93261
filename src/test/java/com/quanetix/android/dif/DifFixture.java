package com.quanetix.android.dif;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.testing.Device;
import com.quanetix.stubs.SampleData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Puts the DIF title 602 and the exam title 701 on the device the way a sync leaves them (title
 * files in the data dir, the categories and SQL-title stores, their res.db rows), from the stub
 * server's own sample data; empties the drug selection.
 */
public class DifFixture {
	public static SampleData data() throws Exception {
		// the SQLite driver registered from this test's class loader (the sample titles use JDBC)
		Class.forName("org.sqlite.JDBC");
		return Device.data();
	}

	public static void install(Context ctx) throws Exception {
		String d = UBActivity.getDataDir(ctx);
		new File(d).mkdirs();
		SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d, "cats.db"), null);
		cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
		SQLiteDatabase dbs = SQLiteDatabase.openOrCreateDatabase(new File(d, "sqlitedbs.db"), null);
		dbs.execSQL("CREATE TABLE IF NOT EXISTS dbs(catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
		for (SampleData.Title t : data().titles) {
			if (t.code != 602 && t.code != 701)
				continue;
			ContentValues cv = new ContentValues();
			cv.put("code", t.code);
			cv.put("name", t.name);
			cv.put("version", t.version);
			cv.put("resid", t.resid);
			cv.put("kind", t.kind);
			cats.insertWithOnConflict("cats", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			for (Map.Entry<String, byte[]> f : t.files.entrySet()) {
				try (FileOutputStream out = new FileOutputStream(new File(d, f.getKey()))) {
					out.write(f.getValue());
				}
				ContentValues r = new ContentValues();
				r.put("catcode", t.code);
				r.put("dbname", f.getKey());
				r.put("version", t.version);
				dbs.insertWithOnConflict("dbs", null, r, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		cats.close();
		dbs.close();

		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(ctx);
		SQLiteDatabase res = SQLiteDatabase.openDatabase(new File(d, ResourceDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (SampleData.Resource r : data().resources) {
			if (r.id != 5602 && r.id != 5701)
				continue;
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
		resetSelection(ctx);
	}

	/** A fresh selection store for this test's device (the singleton keeps its first context). */
	static void resetSelection(Context ctx) throws Exception {
		Field f = DIFSelectedDB.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		DIFSelectedDB.getInstance(ctx).removeAllDrugs();
		DIFDB.noInteractions.clear();
	}

	/** Runs the main looper (and lets worker threads post to it) until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
