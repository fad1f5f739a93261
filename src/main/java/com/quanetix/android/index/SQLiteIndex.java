package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * The index of an SQL-style title, read from two tables of the title's SQLite file (see README,
 * "Title formats"):
 *   tabs(tab INTEGER PRIMARY KEY, name TEXT, code INTEGER, alpha INTEGER, img TEXT)
 *   catind(id INTEGER PRIMARY KEY, tab INTEGER, parent INTEGER, sort INTEGER, name TEXT,
 *          code INTEGER, page INTEGER, anchor TEXT, img TEXT, type INTEGER, alpha INTEGER)
 * A tab with code > 0 opens that record; otherwise its list is the catind rows of the tab with
 * parent 0. A catind row with code 0 is a sub-index whose list is the rows with parent = its id
 * (alpha says whether that list is alphabetical); any other row opens record code at page
 * (#anchor), type 1 a record and type 2 an exam.
 *
 * One object is one list: a tab's list, a sub-index's list, or (tab -1, from the two-argument
 * constructor) the whole title for searching.
 */
public class SQLiteIndex implements Index {
	private static final String TAG = "SQLiteIndex";
	private static final String ENTRY_COLS = "id, name, code, page, anchor, img, type, alpha";

	private String dbPath;
	private int catCode;
	private int tab = -1;
	private int parentId = 0;
	private String name = "";
	private boolean alpha = false;
	private String imgName = null;
	private boolean interaction = false;
	private SQLiteIndex parent = null;
	private int curPosition = 0;
	private Vector<IndexEntry> entries = null;

	/** The whole title, as the search screen reads it. */
	public SQLiteIndex(String dbPath, int catCode) {
		this.dbPath = dbPath;
		this.catCode = catCode;
	}

	private SQLiteIndex(String dbPath, int catCode, int tab, int parentId, String name, boolean alpha, String imgName,
			boolean interaction, SQLiteIndex parent) {
		this(dbPath, catCode);
		this.tab = tab;
		this.parentId = parentId;
		this.name = name;
		this.alpha = alpha;
		this.imgName = imgName;
		this.interaction = interaction;
		this.parent = parent;
	}

	public static int getTabs(String dbPath, int catCode, Vector<IndexNode> indexNodes, Vector<Index> indexes) {
		return readTabs(dbPath, catCode, indexNodes, indexes, false);
	}

	public static int getInteractionTabs(String dbPath, int catCode, Vector<IndexNode> indexNodes, Vector<Index> indexes) {
		return readTabs(dbPath, catCode, indexNodes, indexes, true);
	}

	private static int readTabs(String dbPath, int catCode, Vector<IndexNode> indexNodes, Vector<Index> indexes,
			boolean interaction) {
		int count = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open(dbPath);
			c = db.rawQuery("SELECT tab, name, code, alpha, img FROM tabs ORDER BY tab", null);
			while (c.moveToNext()) {
				String tabName = c.getString(1);
				indexNodes.add(new IndexNode(tabName, c.getInt(2)));
				indexes.add(new SQLiteIndex(dbPath, catCode, c.getInt(0), 0, tabName, c.getInt(3) != 0,
						c.getString(4), interaction, null));
				count++;
			}
		} catch (SQLiteException se) {
			Log.e(TAG, "getTabs " + dbPath + ": " + se);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return count;
	}

	private static SQLiteDatabase open(String dbPath) {
		return SQLiteDatabase.openDatabase(dbPath, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
	}

	private IndexEntry entryFrom(Cursor c) {
		int code = c.getInt(2);
		boolean sub = code == 0;
		return new IndexEntry(c.getString(1), sub ? c.getInt(0) : code, c.getInt(3), catCode, sub, c.getInt(7) != 0,
				c.getString(5), name, c.getString(4), c.isNull(6) ? 1 : c.getInt(6));
	}

	private Vector<IndexEntry> query(String where, String[] args, int limit) {
		Vector<IndexEntry> found = new Vector<IndexEntry>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = open(dbPath);
			c = db.rawQuery("SELECT " + ENTRY_COLS + " FROM catind WHERE " + where + " ORDER BY sort, id"
					+ (limit > 0 ? " LIMIT " + limit : ""), args);
			while (c.moveToNext())
				found.add(entryFrom(c));
		} catch (SQLiteException se) {
			Log.e(TAG, "query " + dbPath + ": " + se);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return found;
	}

	/** The condition on the tab ("any tab" for tab -1); its two parameters come from args(). */
	private static final String TAB_WHERE = "(CAST(? AS INTEGER) < 0 OR tab = CAST(? AS INTEGER))";

	private String[] args(String... more) {
		String[] a = new String[2 + more.length];
		a[0] = a[1] = "" + tab;
		System.arraycopy(more, 0, a, 2, more.length);
		return a;
	}

	private Vector<IndexEntry> getEntries() {
		if (entries == null)
			entries = query(TAB_WHERE + " AND parent=?", args("" + parentId), 0);
		return entries;
	}

	@Override
	public boolean isAlphabetical() {
		return alpha;
	}

	/**
	 * Adds one list to vc: the entries of this list (of the whole tab when sub is true) whose name
	 * or one of its words starts with word, case ignored, at most max of them.
	 */
	@Override
	public int findEntries(Context ctx, ArrayList<ArrayList<IndexEntry>> vc, String word, int max, boolean sub) {
		if (word == null || word.trim().length() == 0 || max <= 0)
			return 0;
		String w = word.trim();
		String esc = w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		String like = "(name LIKE ? ESCAPE '\\' OR name LIKE ? ESCAPE '\\')";
		Vector<IndexEntry> found = sub ? query(TAB_WHERE + " AND " + like, args(esc + "%", "% " + esc + "%"), max)
				: query(TAB_WHERE + " AND parent=? AND " + like, args("" + parentId, esc + "%", "% " + esc + "%"), max);
		ArrayList<IndexEntry> list = new ArrayList<IndexEntry>(found);
		vc.add(list);
		return list.size();
	}

	@Override
	public HashMap<Integer, ExamProg> getExamProgMap(Context context, ContentCategory cat, boolean stringifyBlobs) {
		return new HashMap<Integer, ExamProg>();
	}

	/**
	 * The record entry named exactly glimpse (case ignored), else the first whose name starts
	 * with it; null when none.
	 */
	@Override
	public IndexEntry glimpse(String glimpse) {
		if (glimpse == null || glimpse.trim().length() == 0)
			return null;
		String g = glimpse.trim();
		Vector<IndexEntry> found = query(TAB_WHERE + " AND code>0 AND name=? COLLATE NOCASE", args(g), 1);
		if (found.isEmpty()) {
			String esc = g.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			found = query(TAB_WHERE + " AND code>0 AND name LIKE ? ESCAPE '\\'", args(esc + "%"), 1);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public Index getSubIndex(IndexEntry ie, int type) {
		if (ie == null || !ie.isSubindex())
			return null;
		int subTab = tab;
		if (subTab < 0) {
			// searching the whole title: the sub-index keeps its own tab
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = open(dbPath);
				c = db.rawQuery("SELECT tab FROM catind WHERE id=?", new String[] {"" + ie.getId()});
				if (c.moveToFirst())
					subTab = c.getInt(0);
			} catch (SQLiteException se) {
				Log.e(TAG, "getSubIndex: " + se);
			} finally {
				if (c != null)
					c.close();
				if (db != null)
					db.close();
			}
		}
		return new SQLiteIndex(dbPath, catCode, subTab, ie.getId(), ie.getName(), ie.isAlpha(), ie.hasImageName() ? ie.getImageName() : null,
				interaction, this);
	}

	@Override
	public int getCurPosition() {
		return curPosition;
	}

	@Override
	public void setCurPosition(int position) {
		curPosition = position;
	}

	@Override
	public int getCurrent() {
		return curPosition;
	}

	@Override
	public int getSize() {
		return getEntries().size();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getCatCode() {
		return catCode;
	}

	@Override
	public String getImageName() {
		return imgName;
	}

	@Override
	public boolean hasParent() {
		return parent != null;
	}

	@Override
	public Index getParent() {
		return parent;
	}

	@Override
	public boolean isInteraction() {
		return interaction;
	}

	@Override
	public IndexEntry getItem(Context ctx, ContentCategory cat, int current) {
		Vector<IndexEntry> e = getEntries();
		return (current >= 0 && current < e.size()) ? e.get(current) : null;
	}

	/** Interactions are worked out by the drug-interaction screens from their own tables. */
	@Override
	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> ies) {
		return new Vector<DrugInteraction>();
	}

	/**
	 * Fills sections with the first letter of each run of entries and the position where it
	 * starts; returns the letters in order.
	 */
	@Override
	public String getSectionData(ArrayList<IndexSection> sections) {
		StringBuilder letters = new StringBuilder();
		Vector<IndexEntry> e = getEntries();
		String last = null;
		for (int i = 0; i < e.size(); i++) {
			String n = e.get(i).getName();
			String first = n == null || n.length() == 0 ? "" : n.substring(0, 1).toUpperCase(Locale.US);
			if (!first.equals(last)) {
				sections.add(new IndexSection(first, i));
				letters.append(first);
				last = first;
			}
		}
		return letters.toString();
	}

	/** Position of the first entry of this list whose name starts with searchString, else -1. */
	@Override
	public int findEntry(String searchString) {
		String s = searchString.toLowerCase(Locale.US);
		Vector<IndexEntry> e = getEntries();
		for (int i = 0; i < e.size(); i++) {
			String n = e.get(i).getName();
			if (n != null && n.toLowerCase(Locale.US).startsWith(s))
				return i;
		}
		return -1;
	}

	@Override
	public IndexEntry getEntryFromCode(int entryCode) {
		Vector<IndexEntry> found = query(TAB_WHERE + " AND code=?", args("" + entryCode), 1);
		return found.isEmpty() ? null : found.get(0);
	}
}
