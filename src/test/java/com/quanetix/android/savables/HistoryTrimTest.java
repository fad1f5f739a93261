/*
 * Adds 25 history records, rotating after each, and checks that only the 20 newest remain by
 * reading history.db directly for the smallest and largest codes kept.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each record read is kept in history, trimmed to the newest 20. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrimTest {
	@Test
	public void keepsTheNewestTwenty() {
		Context c = RuntimeEnvironment.getApplication();
		HistoryDB db = new HistoryDB(c);
		for (int i = 1; i <= 25; i++) {
			// Record i has code 1000 + i and time i * 1000, so each later record is newer.
			db.addRecord(new IndexRecord(new RecordUrl(1000 + i), null, "Topic " + i, i * 1000L), "Topic " + i, "Sample");
			db.rotateHistory();
		}
		assertEquals(20, db.size());
		SQLiteDatabase sql = c.openOrCreateDatabase("history.db", Context.MODE_PRIVATE, null);
		Cursor cur = sql.rawQuery("SELECT min(code), max(code) FROM HISTORY_TABLE", null);
		cur.moveToFirst();
		// 25 - 20 = 5 of the oldest, codes 1001 to 1005, are gone, so the smallest code kept is
		// 1006.
		assertEquals("the 5 oldest went", 1006, cur.getInt(0));
		assertEquals(1025, cur.getInt(1));
		cur.close();
		sql.close();
	}
}
