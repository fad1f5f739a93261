/*
 * Runs the index and record screens against sample title 201 after Device.synced has set the
 * device up, and setUp picks that title's sample data. openIndex starts the index screen with the
 * title's category, and tap drives list rows the way a touch does. The next started activity is
 * read back to check which record opened. Two tests change synced data first: one rewrites a tab
 * link in res.db, the other corrupts a record stream in the title file on disk. idle runs the main
 * looper so posted work finishes before the asserts.
 */
package com.quanetix.android.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.IndexActivity;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.record.Record;
import com.quanetix.android.testing.Device;
import com.quanetix.android.view.IndexView;
import com.quanetix.stubs.SampleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** On the Palm-style sample title 201, synced by the app: open it, browse its index, read a record. */
@RunWith(RobolectricTestRunner.class)
public class PalmTitleTest {
	private Context ctx;
	private SampleData.Title title;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Device.synced(ctx);
		// The last sample title with code 201 is kept, and title stays null if there is none.
		for (SampleData.Title t : Device.data().titles)
			if (t.code == 201)
				title = t;
	}

	/** The title's index, as its home row opens it. */
	private IndexActivity openIndex() {
		Intent home = new Intent(ctx, IndexActivity.class);
		home.putExtra(UBActivity.IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 201));
		return Robolectric.buildActivity(IndexActivity.class, home).setup().get();
	}

	@Test
	public void openBrowseAndRead() {
		IndexActivity a = openIndex();
		IndexView iv = a.getIndexView();
		ListView tabs = currentList(iv);
		// Each tap replaces the IndexView's current list, so the list is looked up again after
		// every tap.
		tap(tabs, positionOf(tabs.getAdapter(), "Topics"));
		ListView topics = currentList(iv);
		assertEquals(3, topics.getAdapter().getCount());
		tap(topics, positionOf(topics.getAdapter(), "Cardiology"));
		ListView cardiology = currentList(iv);
		tap(cardiology, positionOf(cardiology.getAdapter(), "Chest Pain"));

		// Tapping a record row starts RecordActivity instead of opening another list.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		Record r = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(2002, r.getId());
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
		// The page HTML is loaded after setup, so the looper runs before the test reads what the
		// WebView received.
		idle();
		String html = shadowOf(ra.getRecordView().getWV()).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Chest Pain") && html.contains("id=\"page1\"") && html.contains("Workup"));
		assertTrue(html.contains("<li class=\"hang\">&#8211;") && html.contains("<font color=\"#aa0000\">"));
		// Cross-links render as ap: hrefs that use the record URL form id-0-0.
		assertTrue(html.contains("<a href=\"ap:2001-0-0\">Asthma</a>"));
	}

	@Test
	public void aTabThatLinksARecordOpensIt() {
		SQLiteDatabase res = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + "res.db", null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c = res.rawQuery("SELECT blob FROM resources WHERE type='IDX'", null);
		c.moveToFirst();
		// Bytes 0 and 1 hold the tab count, so the first tab's 4-byte link sits at 2 to 5. Writing
		// 0, 0, 0x07, 0xD1 there is the plain record-link form, record 2001.
		byte[] idx = c.getBlob(0);
		c.close();
		// the first tab (Topics) links record 2001 (0x07D1) instead of a list
		idx[2] = 0;
		idx[3] = 0;
		idx[4] = 0x07;
		idx[5] = (byte) 0xD1;
		ContentValues v = new ContentValues();
		v.put("blob", idx);
		res.update("resources", v, "type='IDX'", null);
		res.close();
		IndexActivity a = openIndex();
		ListView tabs = currentList(a.getIndexView());
		tap(tabs, positionOf(tabs.getAdapter(), "Topics"));
		Record r = shadowOf(a).getNextStartedActivity().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(2001, r.getId());
	}

	/** A record whose text can't be decompressed shows the no-information page and marks the title for a new download. */
	@Test
	public void unreadableRecordText() throws Exception {
		String recFile = null;
		// The record file is found by its z_ prefix, and if several names match, the last one
		// iterated wins.
		for (String n : title.files.keySet())
			if (n.startsWith("z_"))
				recFile = n;
		byte[] f = title.files.get(recFile);
		// record 2003's header stream: method byte set to an unknown method
		int rec = readInt(f, 78 + 8 * 2);
		int a0 = rec + 8 + "Angina".length() + 1 + 2;
		try (RandomAccessFile raf = new RandomAccessFile(new File(UBActivity.getDataDir(ctx), recFile), "rw")) {
			raf.seek(a0 + 4 + 4 * readInt(f, a0));
			raf.write(9);
		}
		Intent i = new Intent(ctx, RecordActivity.class);
		// The record is opened directly by its URL 2003-0-0, without browsing the index.
		i.putExtra(UBActivity.IntentExtraField.record.name(),
				Record.createRecord(ctx, "2003-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 201), null));
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		idle();
		String html = shadowOf(ra.getRecordView().getWV()).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("No information available"));
		assertFalse(html.contains("myocardial"));
		SQLiteDatabase cats = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + "cats.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = cats.rawQuery("SELECT version FROM cats WHERE code=?", new String[]{"201"});
		// The title's version in cats.db is NULL afterwards, which is what this test checks as the
		// mark for a new download.
		assertTrue(c.moveToFirst() && c.isNull(0));
		c.close();
		cats.close();
	}

	private static int readInt(byte[] b, int p) {
		// Big-endian: each byte is masked with 0xff to stop sign extension, so 0x00, 0x00, 0x07,
		// 0xD1 gives 2001.
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A list tap as the user makes it: IndexView acts only on a click that followed a touch. */
	private static void tap(ListView lv, int position) {
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN at (1, 1) comes first because IndexView ignores a click without a touch
		// before it. No ACTION_UP is sent.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The first child, or null when nothing is laid out, is passed as the clicked view.
		lv.performItemClick(lv.getChildCount() > 0 ? lv.getChildAt(0) : null, position, position);
		idle();
	}

	private static ListView currentList(IndexView iv) {
		return findList(iv.getCurrentView());
	}

	/**
	 * Depth-first search that returns the first ListView under v, v itself included, or null.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = findList(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}

	private static int positionOf(ListAdapter a, String name) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Rows may hold tab nodes or index entries, and anything else has no name and never
			// matches.
			String n = o instanceof IndexNode ? ((IndexNode) o).getName() : o instanceof IndexEntry ? ((IndexEntry) o).getName() : null;
			if (name.equals(n))
				return i;
		}
		// A missing row fails the test with its name instead of tapping a wrong position.
		throw new AssertionError("no row " + name);
	}
}
