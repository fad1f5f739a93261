package com.quanetix.android.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.CrossLinkFinder;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.stubs.SampleData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Puts the content sample titles on the device the way a sync leaves them (title files in the
 * data dir, the categories and SQL-title stores, res.db rows), from the stub server's own
 * sample data.
 */
class ContentFixture {
	private static SampleData data;

	static synchronized SampleData data() throws Exception {
		if (data == null)
			data = new SampleData(SampleData.defaultDir());
		return data;
	}

	static SampleData.Title title(int code) throws Exception {
		for (SampleData.Title t : data().titles)
			if (t.code == code)
				return t;
		throw new IllegalStateException("no sample title " + code);
	}

	static void install(Context ctx) throws Exception {
		String d = UBActivity.getDataDir(ctx);
		new File(d).mkdirs();
		SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d, "cats.db"), null);
		cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
		SQLiteDatabase dbs = SQLiteDatabase.openOrCreateDatabase(new File(d, "sqlitedbs.db"), null);
		dbs.execSQL("CREATE TABLE IF NOT EXISTS dbs(catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
		for (SampleData.Title t : data().titles) {
			if (t.code != 101 && t.code != 201)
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
				if ("sql".equals(t.kind)) {
					ContentValues r = new ContentValues();
					r.put("catcode", t.code);
					r.put("dbname", f.getKey());
					r.put("version", t.version);
					dbs.insertWithOnConflict("dbs", null, r, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		}
		cats.close();
		dbs.close();

		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(ctx);
		SQLiteDatabase res = SQLiteDatabase.openDatabase(new File(d, ResourceDB.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (SampleData.Resource r : data().resources) {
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
		ResourceBundle.resetInstance();
		CrossLinkFinder.resetInstance();
	}
}
