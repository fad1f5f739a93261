package com.quanetix.android.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.record.CrossLinkFinder;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.testing.Device;
import com.quanetix.stubs.SampleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The table layouts the content jobs rest on, read from the SQL-style sample title's data: bundle
 * images, the LNK cross-link table, the title mask (index entry links: palm.PalmLayoutTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLayoutTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		Device.synced(ctx);
	}

	private static SampleData.Resource res(int id) throws Exception {
		for (SampleData.Resource r : Device.data().resources)
			if (r.id == id)
				return r;
		throw new AssertionError("no resource " + id);
	}

	@Test
	public void bundleImagesByNameAndStem() throws Exception {
		byte[] blob = res(5010).blob;
		ResourceBundle rb = ResourceBundle.getResourceBundle(ctx, 5010);
		ContentImage img = rb.createImage(ctx, "img", "5010", "chart.png", new StringBuilder());
		byte[] file = Files.readAllBytes(new File(img.getFileUri().getPath()).toPath());
		// entry: u16 offset, u16 type, u16 size after the 5-byte header
		int offset = ((blob[5] & 0xff) << 8) | (blob[6] & 0xff);
		assertArrayEquals(Arrays.copyOfRange(blob, offset, offset + file.length), file);
		assertEquals(13, ((blob[7] & 0xff) << 8) | (blob[8] & 0xff));
		// another extension of the same stem finds it; an unknown name finds nothing
		assertTrue(rb.createImage(ctx, "img", "5010", "chart.gif", null) != null);
		assertNull(rb.createImage(ctx, "img", "5010", "missing.png", new StringBuilder()));
	}

	private ArrayList<IndexRecord> links(int code) {
		ArrayList<IndexRecord> out = new ArrayList<IndexRecord>();
		CrossLinkFinder.getCrossLinkFinder(ctx).getLinks(code, out, false, ctx, "Cardiology Essentials");
		return out;
	}

	@Test
	public void lnkTableRowsAndLists() {
		// 1001 lists two targets after the rows; 1002 holds its single target in the row
		ArrayList<IndexRecord> l = links(1001);
		assertEquals(2, l.size());
		assertEquals("Atrial Fibrillation", l.get(0).getTitle(ctx));
		assertEquals(1002, l.get(1).getId());
		assertEquals(1001, links(1002).get(0).getId());
		// codes below, between and above the rows have no links
		assertTrue(links(999).isEmpty());
		assertTrue(links(1003).isEmpty());
		assertTrue(links(5000).isEmpty());
	}

	@Test
	public void titleWithoutItsMaskIsNotReadAsSqlStyle() throws Exception {
		SQLiteDatabase res = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		res.delete(ResourceDB.DB_TABLE_NAME, "id=5001", null);
		res.close();
		ResourceDB.resetInstance();
		ContentCategory cat = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101);
		assertFalse(cat.getIsSQLStyle(ctx));
		// so the record can't load: the no-information page is shown instead
		IndexRecord r = (IndexRecord) Record.createRecord(ctx, "1001-0-0", cat, null);
		assertEquals(Record.LoadResult.load_failure, r.processHTML(ctx));
		assertTrue(r.getHTML().contains(ctx.getString(R.string.no_info_msg_1)));

		// unless an LCC resource covers the id, in any of its ranges
		addResource(5090, "LCC", "900-950,1000-1010", "<html>Being updated</html>".getBytes("UTF-8"));
		r = (IndexRecord) Record.createRecord(ctx, "1001-0-0", cat, null);
		r.processHTML(ctx);
		assertEquals("<html>Being updated</html>", r.getHTML());
	}

	private void addResource(int id, String type, String extra, byte[] blob) {
		SQLiteDatabase res = SQLiteDatabase.openDatabase(UBActivity.getDataDir(ctx) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("type", type);
		cv.put("extra", extra);
		cv.put("blob", blob);
		res.insert(ResourceDB.DB_TABLE_NAME, null, cv);
		res.close();
	}

	@Test
	public void calculatorsResourceNamesWholeCategoryCodes() {
		// CLC extra: priority ^ category codes ^ calculator title ^ its tab
		addResource(5091, "CLC", "1^55,1011^101^3", new byte[] {1});
		assertFalse(new CalcRes(ctx, 101).hasCalcs());
		addResource(5092, "CLC", "2^55,101^101^2", new byte[] {1});
		CalcRes calc = new CalcRes(ctx, 101);
		assertTrue(calc.hasCalcs());
		assertEquals(101, calc.getCalcCatCode());
		assertEquals(2, calc.getCalcIndexNum());
	}
}
