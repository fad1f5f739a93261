package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.CrossLinkFinder;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.stubs.SampleData;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Puts the sample titles on the device as a sync leaves them (title files, cats.db, sqlitedbs.db,
 * res.db rows), plus a QLU row that makes title 101 a Glimpse source.
 */
class SearchFixture {
	private static SampleData data;

	static void install(Context ctx) throws Exception {
		if (data == null)
			data = new SampleData(SampleData.defaultDir());
		String d = UBActivity.getDataDir(ctx);
		new File(d).mkdirs();
		SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(d, "cats.db"), null);
		cats.execSQL("CREATE TABLE IF NOT EXISTS cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
		SQLiteDatabase dbs = SQLiteDatabase.openOrCreateDatabase(new File(d, "sqlitedbs.db"), null);
		dbs.execSQL("CREATE TABLE IF NOT EXISTS dbs(catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
		for (SampleData.Title t : data.titles) {
			ContentValues cv = new ContentValues();
			cv.put("code", t.code);
			cv.put("name", t.name);
			cv.put("version", t.version);
			cv.put("resid", t.resid);
			cv.put("kind", t.kind);
			cats.insertWithOnConflict("cats", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			for (Map.Entry<String, byte[]> f : t.files.entrySet()) {
				FileOutputStream out = new FileOutputStream(new File(d, f.getKey()));
				out.write(f.getValue());
				out.close();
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
		for (SampleData.Resource r : data.resources)
			res.insert(ResourceDB.DB_TABLE_NAME, null, row(r.id, r.type, r.version, r.extra, r.blob));
		res.insert(ResourceDB.DB_TABLE_NAME, null, row(5040, "QLU", 1, "Cardiology Essentials", "1".getBytes("UTF-8")));
		res.close();
		ResourceDB.resetInstance();
		CategoriesDB.resetInstance();
		ResourceBundle.resetInstance();
		CrossLinkFinder.resetInstance();
	}

	private static ContentValues row(int id, String type, int version, String extra, byte[] blob) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", type);
		cv.put("version", version);
		cv.put("extra", extra);
		cv.put("blob", blob);
		return cv;
	}

	static RecordActivity openRecord(Context ctx, int id) {
		Intent i = new Intent(ctx, RecordActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(),
				Record.createRecord(ctx, id + "-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101), null));
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		SearchJobsTest.idle();
		return a;
	}
}
