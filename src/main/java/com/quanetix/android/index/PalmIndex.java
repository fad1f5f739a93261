package com.quanetix.android.index;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * The index of a record-file title, kept in res.db (see README, "Palm-style titles"). The
 * resource of type IDX whose extra is the category name (id R) holds the tab table: u16 count,
 * then per tab a 4-byte link and a zero-terminated name. A list is addressed like a bundle's
 * data: a sub-index link (first byte 0x80 plus flags, then file, u16 offset) points at resource
 * R + file, offset; there a list is u16 count, then per entry a 4-byte link (as IndexEntry reads
 * it) and a zero-terminated name. Numbers are big-endian.
 */
public class PalmIndex implements Index {
	public static final String RES_TYPE = "IDX";
	private static final int MAX_DEPTH = 16;

	private final Context context;
	private final int catCode;
	private final int baseResId;
	private final String name;
	private final PalmIndex parent;
	private byte type = 0;
	private final ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
	private boolean ok = false;
	private int curPosition = 0;

	/**
	 * The list of tab number tab of category cat; isOK() tells whether it could be read.
	 */
	public PalmIndex(Context ctx, String cat, int catCode, int tab) {
		this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.catCode = catCode;
		this.parent = null;
		ResourceRec rr = ResourceDB.getResourceDB(ctx).getResourceByExtra(ctx, cat, RES_TYPE);
		ArrayList<IndexEntry> tabs = new ArrayList<IndexEntry>();
		if (rr != null && readList(rr.getBlob(), 0, tabs, catCode) && tab >= 0 && tab < tabs.size()) {
			IndexEntry t = tabs.get(tab);
			this.baseResId = rr.getIDasInt();
			this.name = t.getName();
			if (t.isSubindex()) {
				type = t.getType();
				ok = load(t.getFile(), t.getOffset());
			}
		} else {
			this.baseResId = rr != null ? rr.getIDasInt() : -1;
			this.name = "";
		}
	}

	private PalmIndex(PalmIndex parent, IndexEntry ie, int type) {
		this.context = parent.context;
		this.catCode = parent.catCode;
		this.baseResId = parent.baseResId;
		this.parent = parent;
		this.name = ie.getName();
		this.type = (byte) type;
		ok = ie.isSubindex() && load(ie.getFile(), ie.getOffset());
	}

	/**
	 * Adds one node and one index per tab of category cat; returns the number of tabs (0 when
	 * the category has no index).
	 */
	public static int getTabs(Context ctx, String cat, int catCode, Vector<IndexNode> nodes, Vector<Index> indexes) {
		ResourceRec rr = ResourceDB.getResourceDB(ctx).getResourceByExtra(ctx, cat, RES_TYPE);
		if (rr == null || rr.getBlob() == null)
			return 0;
		ArrayList<IndexEntry> tabs = new ArrayList<IndexEntry>();
		if (!readList(rr.getBlob(), 0, tabs, catCode))
			return 0;
		int n = 0;
		for (int i = 0; i < tabs.size(); i++) {
			PalmIndex pi = new PalmIndex(ctx, cat, catCode, i);
			IndexEntry t = tabs.get(i);
			// A tab that links a record opens it directly, so its index holds no list.
			if (pi.isOK() || !t.isSubindex()) {
				nodes.add(t.isSubindex() ? new IndexNode(t.getName()) : new IndexNode(t.getName(), t.getId()));
				indexes.add(pi);
				n++;
			}
		}
		return n;
	}

	public boolean isOK() {
		return ok;
	}

	private boolean load(int file, int offset) {
		ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByID(context, baseResId + file);
		if (rr == null || rr.getBlob() == null) {
			Log.e("ub", "PalmIndex: no index data in resource " + (baseResId + file));
			return false;
		}
		boolean read = readList(rr.getBlob(), offset, entries, catCode);
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).setIndexPosition(i);
		return read;
	}

	/**
	 * Reads a list (u16 count, then link + name per entry) at offset into out.
	 */
	private static boolean readList(byte[] b, int offset, ArrayList<IndexEntry> out, int catCode) {
		if (b == null)
			return false;
		try {
			int n = PalmHelper.getShort(b[offset], b[offset + 1]);
			int p = offset + 2;
			for (int i = 0; i < n; i++) {
				String s = PalmHelper.getString(b, p + 4);
				if (p + 4 + s.length() >= b.length)
					return false;
				out.add(new IndexEntry(b, p, s, catCode));
				p += 4 + s.length() + 1;
			}
			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e("ub", "PalmIndex.readList: " + e);
			return false;
		}
	}

	public boolean isAlphabetical() {
		return (type & IndexEntry.INDEX_NONALPHA) == 0;
	}

	/**
	 * Adds one list to vc: the entries whose name or one of its words starts with word (case
	 * ignored), names that start with it first, at most max; with sub, the sub-indexes are searched too,
	 * and their hits carry the sub-index's name as parent name. Returns the number of hits.
	 */
	public int findEntries(Context ctx, ArrayList<ArrayList<IndexEntry>> vc, String word, int max, boolean sub) {
		if (word == null || word.length() == 0 || max <= 0)
			return 0;
		String w = word.toLowerCase(Locale.US);
		ArrayList<IndexEntry> starts = new ArrayList<IndexEntry>();
		ArrayList<IndexEntry> words = new ArrayList<IndexEntry>();
		collect(w, max, sub, starts, words, 0);
		ArrayList<IndexEntry> hits = new ArrayList<IndexEntry>(starts);
		for (IndexEntry ie : words) {
			if (hits.size() >= max)
				break;
			hits.add(ie);
		}
		if (hits.size() > 0)
			vc.add(hits);
		return hits.size();
	}

	private void collect(String w, int max, boolean sub, ArrayList<IndexEntry> starts, ArrayList<IndexEntry> words, int depth) {
		for (IndexEntry ie : entries) {
			if (starts.size() >= max)
				return;
			String n = ie.getName().toLowerCase(Locale.US);
			int at = n.startsWith(w) ? 0 : n.indexOf(" " + w);
			if (at >= 0) {
				IndexEntry hit = (parent == null || ie.isSubindex()) ? ie : new IndexEntry(ie.getName(), ie.getId(),
						ie.getPage(), catCode, false, isAlphabetical(), null, name, null, ie.getCatindType());
				if (at == 0)
					starts.add(hit);
				else if (words.size() < max)
					words.add(hit);
			}
			if (sub && ie.isSubindex() && depth < MAX_DEPTH) {
				PalmIndex si = (PalmIndex) getSubIndex(ie, ie.getType());
				if (si != null)
					si.collect(w, max, true, starts, words, depth + 1);
			}
		}
	}

	public HashMap<Integer, ExamProg> getExamProgMap(Context context, ContentCategory cat, boolean stringifyBlobs) {
		// record-file titles hold no exams
		return new HashMap<Integer, ExamProg>();
	}

	/**
	 * The record entry named glimpse (case ignored) in this list or its sub-indexes, else the
	 * first record entry whose name starts with it, else null.
	 */
	public IndexEntry glimpse(String glimpse) {
		if (glimpse == null)
			return null;
		String g = glimpse.trim().toLowerCase(Locale.US);
		if (g.length() == 0)
			return null;
		IndexEntry[] found = new IndexEntry[2];
		glimpse(g, found, 0);
		return found[0] != null ? found[0] : found[1];
	}

	private void glimpse(String g, IndexEntry[] found, int depth) {
		for (IndexEntry ie : entries) {
			if (found[0] != null)
				return;
			String n = ie.getName().toLowerCase(Locale.US);
			if (ie.isSubindex()) {
				if (depth < MAX_DEPTH) {
					PalmIndex si = (PalmIndex) getSubIndex(ie, ie.getType());
					if (si != null)
						si.glimpse(g, found, depth + 1);
				}
			} else if (n.equals(g)) {
				found[0] = ie;
			} else if (found[1] == null && n.startsWith(g)) {
				found[1] = ie;
			}
		}
	}

	/**
	 * The list a sub-index entry of this index points at (type: the link's flag byte), or null.
	 */
	public Index getSubIndex(IndexEntry ie, int type) {
		if (ie == null || !ie.isSubindex())
			return null;
		PalmIndex pi = new PalmIndex(this, ie, type);
		return pi.isOK() ? pi : null;
	}

	/** The list position last shown (kept while the user moves in and out of sub-indexes). */
	public int getCurPosition() {
		return curPosition;
	}

	public void setCurPosition(int position) {
		curPosition = position;
	}

	public int getCurrent() {
		return curPosition;
	}

	public int getSize() {
		return entries.size();
	}

	public String getName() {
		return name;
	}

	public int getCatCode() {
		return catCode;
	}

	/** Record-file indexes carry no tab images. */
	public String getImageName() {
		return null;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public Index getParent() {
		return parent;
	}

	public boolean isInteraction() {
		return (type & IndexEntry.INDEX_INTERACTION) != 0;
	}

	public IndexEntry getItem(Context ctx, ContentCategory cat, int current) {
		return current >= 0 && current < entries.size() ? entries.get(current) : null;
	}

	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> ies) {
		// interaction checking exists only for SQLite titles
		return new Vector<DrugInteraction>();
	}

	/**
	 * Adds one section per run of entries with the same first letter (upper case) and returns
	 * those letters, e.g. "ACH".
	 */
	public String getSectionData(ArrayList<IndexSection> sections) {
		StringBuilder letters = new StringBuilder();
		String last = null;
		for (int i = 0; i < entries.size(); i++) {
			String n = entries.get(i).getName();
			String first = n.length() == 0 ? "" : n.substring(0, 1).toUpperCase(Locale.US);
			if (!first.equals(last)) {
				sections.add(new IndexSection(first, i));
				letters.append(first);
				last = first;
			}
		}
		return letters.toString();
	}

	/**
	 * The position of the first entry whose name starts with searchString (case ignored), or -1.
	 */
	public int findEntry(String searchString) {
		if (searchString == null)
			return -1;
		String s = searchString.toLowerCase(Locale.US);
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getName().toLowerCase(Locale.US).startsWith(s))
				return i;
		}
		return -1;
	}

	/**
	 * The first record entry of this list with id entryCode, or null.
	 */
	public IndexEntry getEntryFromCode(int entryCode) {
		for (IndexEntry ie : entries) {
			if (!ie.isSubindex() && ie.getId() == entryCode)
				return ie;
		}
		return null;
	}
}
