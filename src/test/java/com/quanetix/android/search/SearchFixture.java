/*
 * Setup shared by the search tests: install signs in and syncs the sample account through Device,
 * and openRecord starts RecordActivity on record id plus "-0-0" of title 101, as the index does,
 * then runs the main looper.
 */
package com.quanetix.android.search;

import android.content.Context;
import android.content.Intent;

import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.testing.Device;

import org.robolectric.Robolectric;


/** The sample account signed in and synced (Device); title 101 is a Glimpse source (QLU). */
class SearchFixture {

	static void install(Context ctx) throws Exception {
		Device.synced(ctx);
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
