/*
 * Builds small byte blobs by hand, stores them as rows of the resource database, and checks that
 * the index, bundle, cross-link and decompressor readers decode them as the tests expect. Each
 * test writes its own resources through addResource, so setUp starts from a deleted database file
 * and reset singletons. The byte helpers at the end turn int lists, zero-terminated names and
 * bundle entries into arrays and join them. In this data a link's file number n points at the
 * resource whose type carries the suffix -n, as IDX-1 and IDX-2 pair with files 1 and 2.
 */
package com.quanetix.android.palm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.index.PalmIndex;
import com.quanetix.android.record.CrossLinkFinder;
import com.quanetix.android.record.CrossLinkRec;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.DeCompressor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/** The byte layouts the Palm-style title jobs rest on: index links, bundle and LNK tables, text streams. */
@RunWith(RobolectricTestRunner.class)
public class PalmLayoutTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The first reset makes getResourceDB build a fresh instance only to find the file to
		// delete. Resetting again after the delete keeps the next call from reusing that instance.
		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(ctx).getDBFile().delete();
		ResourceDB.resetInstance();
		// ResourceBundle's singleton is reset too, so no bundle state from an earlier test carries
		// over.
		ResourceBundle.resetInstance();
	}

	/** IndexEntry's three 4-byte link kinds, and PalmIndex lists addressed as (resource id + file, offset). */
	@Test
	public void indexEntryLinks() {
		byte[] b = bytes(0x0B, 0x00, 0x07, 0xD1, // page link: page 5, record 2001
				0xC0, 0x02, 0xFF, 0xFE, // sub-index, non-alphabetical, file 2, offset 65534
				0x00, 0x00, 0x07, 0xD2, // record 2002
				0x01, 0xFF, 0xFF, 0xFF); // page 0 of record 0xFFFFFF
		// Each entry is read from its own 4-byte slot at offsets 0, 4, 8 and 12 of the same array.
		IndexEntry page = new IndexEntry(b, 0, "p", 201);
		assertFalse(page.isSubindex());
		assertEquals(2001, page.getId());
		assertEquals(5, page.getPage());
		assertEquals("2001-0-5", page.getUrl());
		// The category code is kept exactly as passed in.
		assertEquals(201, page.getCatCode());
		IndexEntry sub = new IndexEntry(b, 4, "s", 201);
		assertTrue(sub.isSubindex());
		assertTrue((sub.getType() & IndexEntry.INDEX_NONALPHA) != 0);
		assertEquals(2, sub.getFile());
		assertEquals(65534, sub.getOffset());
		IndexEntry plain = new IndexEntry(b, 8, "r", 201);
		assertEquals(2002, plain.getId());
		assertEquals("2002-0-0", plain.getUrl());
		// The last slot gives 0xFFFFFF, the widest id that the three low bytes of a slot can hold.
		assertEquals(0xFFFFFF, new IndexEntry(b, 12, "m", 201).getId());

		// tab table in resource 3200, its list in 3201 at offset 3, a sub-list in 3202 at offset 0
		addResource(3200, "IDX", "Layout", concat(bytes(0, 1), bytes(0xC0, 1, 0, 3), ascii("Tab A")));
		// Three filler bytes put the list at offset 3, where the tab's link points, and the list
		// opens with a two-byte count of 2, which getSize reports below.
		addResource(3201, "IDX-1", "", concat(bytes(9, 9, 9, 0, 2), bytes(0x80, 2, 0, 0), ascii("Group"),
				bytes(0x03, 0, 0x07, 0xD3), ascii("Item")));
		addResource(3202, "IDX-2", "", concat(bytes(0, 1, 0, 0, 0x07, 0xD4), ascii("Inner")));
		Vector<IndexNode> nodes = new Vector<IndexNode>();
		Vector<Index> indexes = new Vector<Index>();
		// getTabs returns the tab count and fills nodes and indexes in step, with one Index per
		// tab node.
		assertEquals(1, PalmIndex.getTabs(ctx, "Layout", 201, nodes, indexes));
		assertEquals("Tab A", nodes.get(0).getName());
		Index tab = indexes.get(0);
		assertFalse(tab.isAlphabetical());
		assertEquals(2, tab.getSize());
		// Item's link gives record 2003, page 1.
		IndexEntry item = tab.getItem(ctx, null, 1);
		assertEquals("2003-0-1", item.getUrl());
		// getSubIndex opens the list that Group points at, which is IDX-2 at offset 0. That inner
		// list is alphabetical even though its parent is not.
		Index inner = tab.getSubIndex(tab.getItem(ctx, null, 0), tab.getItem(ctx, null, 0).getType());
		assertTrue(inner.isAlphabetical());
		assertTrue(inner.hasParent());
		assertEquals(2004, inner.getItem(ctx, null, 0).getId());
		// glimpse finds "Inner" despite the case difference, reaching from the tab's list into the
		// sub-index.
		assertEquals(2004, tab.glimpse("inner").getId());
		// the search descends into sub-indexes; a hit there names its list
		ArrayList<ArrayList<IndexEntry>> vc = new ArrayList<ArrayList<IndexEntry>>();
		assertEquals(1, tab.findEntries(ctx, vc, "inn", 10, true));
		assertEquals("Group", vc.get(0).get(0).getParentName());
		// An unknown title gives zero tabs rather than an exception.
		assertEquals(0, PalmIndex.getTabs(ctx, "No such title", 201, nodes, indexes));
	}

	/** Bundle table: version 2 header, entries (offset, type, size, file, name), text inline or in resource id + file. */
	@Test
	public void bundleTable() {
		byte[] html = ascii("<p>Inline</p>");
		byte[] css = ascii("p{color:red}");
		byte[] prop = ascii("a=1\n#b=2\nc = three \n");
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		write(t, bytes(2, 0, 0, 0, 4, 0));
		// The header is 6 bytes, and each entry is 7 fixed bytes plus its zero-terminated name
		// (intro.html 11, style.css 10, info.prop 10, more.html 10), so data starts at 6 + 28 + 41
		// = 75.
		int dataStart = 6 + 4 * 7 + 11 + 10 + 10 + 10;
		int off = dataStart;
		// The two text entries leave out the zero that ascii() appended, so their sizes are 13 and
		// 12 and their data sits at 75 and 88. info.prop follows at 100 and keeps its zero.
		write(t, entry(off, 1, html.length - 1, 0, "intro.html"));
		off += html.length - 1;
		write(t, entry(off, 0, css.length - 1, 0, "style.css"));
		off += css.length - 1;
		write(t, entry(off, 14, prop.length, 0, "info.prop"));
		// more.html is not inline: offset 2 in file 1 points into BND-1 past two filler bytes. The
		// assert shows its text ends at the zero after "<p>Next</p>", so the following "tail" is
		// not read.
		write(t, entry(2, 1, 0, 1, "more.html"));
		// Guards the arithmetic above: if a name or the header changes, dataStart must change with
		// it or every data offset points to the wrong place.
		assertEquals(dataStart, t.size());
		write(t, html, html.length - 1);
		write(t, css, css.length - 1);
		write(t, prop, prop.length);
		addResource(3300, "BND", "", t.toByteArray());
		addResource(3301, "BND-1", "", concat(bytes(7, 7), ascii("<p>Next</p>"), ascii("tail")));

		ResourceBundle rb = ResourceBundle.getResourceBundle(ctx, 3300);
		// hadError being false means the whole table parsed.
		assertFalse(rb.hadError());
		assertEquals("<p>Inline</p>", rb.getString("intro.html"));
		assertEquals("p{color:red}", rb.getString("style.css"));
		assertEquals("<p>Next</p>", rb.getString("more.html"));
		// Type 14 makes get return a Properties object instead of a string.
		Properties p = (Properties) rb.get("info.prop");
		assertEquals("1", p.getProperty("a"));
		// A line starting with # yields no key, and the next assert pins the key as "c " with its
		// space and the value as "three" without its trailing space.
		assertNull(p.getProperty("#b"));
		assertEquals("three", p.getProperty("c "));
	}

	/** LNK table: the other title of the extra's pair, a link list in the resource id + file, a table of two other titles. */
	@Test
	public void crossLinkTable() {
		byte[] lnk = concat(bytes(0, 0, 0, 0, 0, 3),
				bytes(0, 0, 0x03, 0xE9, 1, 0, 0, 0x07, 0xD1), // 1001 -> 2001
				bytes(0, 0, 0x03, 0xEA, 2, 0, 0, 0, 33), // 1002 -> list here at 33
				bytes(0, 0, 0x03, 0xEB, 2, 0, 1, 0, 4), // 1003 -> list in 3401 at 4
				bytes(0, 0, 0x07, 0xD2, 0, 0, 0x07, 0xD3)); // 2002, 2003
		// The extra field names the pair Alpha^Beta, and asking as one title of the pair gives a
		// group named after the other.
		addResource(3400, "LNK", "Alpha^Beta", lnk);
		// Four filler bytes put the list at offset 4, where row 1003 points, and the list holds
		// records 2004 and 2005.
		addResource(3401, "LNK-1", "", bytes(9, 9, 9, 9, 0, 0, 0x07, 0xD4, 0, 0, 0x07, 0xD5));
		ResourceDB rdb = ResourceDB.getResourceDB(ctx);
		CrossLinkRec rec = new CrossLinkRec(rdb.getResourceByID(ctx, 3400));

		// rows below, between and above, and lists after the rows: content.ContentLayoutTest
		assertEquals("Alpha 2001", links(rec, rdb, 1001, "Beta"));
		assertEquals("Beta 2004 2005", links(rec, rdb, 1003, "Alpha"));
		// A title outside the pair gets no groups, which links turns into "".
		assertEquals("", links(rec, rdb, 1001, "Gamma"));
	}

	/** Text streams that can't be read give "$Error$..." and the reason, never text. */
	@Test
	public void decompressorErrors() {
		// The same decompressor serves every call, and getError reports the result of the latest
		// call, so SUCCESS is read straight after the good stream.
		DeCompressor d = DeCompressor.getDecompressor(ctx, null, 0, true);
		byte[] ok = concat(bytes(0, 0, 0, 0, 2, 0), ascii("hi"));
		assertEquals("hi", d.decompress(ctx, ok, 0, 6));
		assertEquals(DeCompressor.DecompressResult.SUCCESS, d.getError());
		// Each bad stream is paired by index with the result it must give: bad[i] with why[i].
		byte[][] bad = { bytes(7, 0, 0, 0, 1, 0, 65), bytes(0, 0, 0, 0, 9, 0, 65),
				bytes(1, 0, 0, 0, 3, 0, 0x12, 0x34, 0x56), bytes(1, 0, 0) };
		DeCompressor.DecompressResult[] why = {
				DeCompressor.DecompressResult.UNKNOWN_METHOD, DeCompressor.DecompressResult.WRONG_LENGTH,
				DeCompressor.DecompressResult.BAD_DATA, DeCompressor.DecompressResult.BAD_OFFSET };
		for (int i = 0; i < bad.length; i++) {
			// A failed stream returns the error marker joined with the enum name, never partial
			// text.
			assertEquals("$Error$" + why[i].name(), d.decompress(ctx, bad[i], 0, 6));
			assertEquals(why[i], d.getError());
		}
	}

	/**
	 * links flattens only the first group into its catName followed by each link id in key order,
	 * so a whole result compares as one string, and no groups gives "".
	 */
	private String links(CrossLinkRec rec, ResourceDB rdb, int code, String cat) {
		ArrayList<CrossLinkFinder.LinkGroup> groups = new ArrayList<CrossLinkFinder.LinkGroup>();
		rec.getLinks(ctx, code, rdb, groups, cat, false);
		if (groups.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder(groups.get(0).catName);
		for (int i = 0; i < groups.get(0).ids.size(); i++)
			sb.append(' ').append(groups.get(0).ids.keyAt(i));
		return sb.toString();
	}

	/**
	 * Each call opens the database file directly, inserts one row and closes the file, so
	 * ResourceDB later reads the row from the same file. The version is always 1.
	 */
	private void addResource(int id, String type, String extra, byte[] blob) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ResourceDB.getResourceDB(ctx).getDBFile().getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("type", type);
		v.put("version", 1);
		v.put("extra", extra);
		v.put("blob", blob);
		db.insert(ResourceDB.DB_TABLE_NAME, null, v);
		db.close();
	}

	private static byte[] entry(int offset, int type, int size, int file, String name) {
		// Offset, type and size are written as two bytes each, high byte first, and file as one
		// byte. bytes() keeps only the low eight bits of each, so an offset of 75 becomes 0, 75.
		return concat(bytes(offset >> 8, offset, type >> 8, type, size >> 8, size, file), ascii(name));
	}

	/** name and its terminating zero */
	private static byte[] ascii(String s) {
		// One byte per char, so only chars below 256 come through intact. The last slot stays zero
		// from array creation, and that zero terminates the name.
		byte[] b = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++)
			b[i] = (byte) s.charAt(i);
		return b;
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		// The cast keeps the low eight bits, so a value such as 0xD1 lands as a negative byte with
		// the same bit pattern.
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			write(out, p);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		write(out, b, b.length);
	}

	/**
	 * len lets a caller write only a prefix, as the bundle test does to drop a name's terminating
	 * zero.
	 */
	private static void write(ByteArrayOutputStream out, byte[] b, int len) {
		out.write(b, 0, len);
	}
}
