package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.testing.Device;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The sample account signed in and synced (Device), plus a QLU row that makes title 101 a
 * Glimpse source (the sample resources have none).
 */
class SearchFixture {

	static void install(Context ctx) throws Exception {
		Device.synced(ctx);
		SQLiteDatabase res = SQLiteDatabase.openDatabase(new File(UBActivity.getDataDir(ctx), ResourceDB.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues cv = new ContentValues();
		cv.put("id", 5040);
		cv.put("type", "QLU");
		cv.put("version", 1);
		cv.put("extra", "Cardiology Essentials");
		cv.put("blob", "1".getBytes("UTF-8"));
		res.insert(ResourceDB.DB_TABLE_NAME, null, cv);
		res.close();
		Device.resetSingletons();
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
