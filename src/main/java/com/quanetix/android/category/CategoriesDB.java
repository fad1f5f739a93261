package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseIntArray;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.sync.CatsSyncDB;

import java.io.File;
import java.util.ArrayList;

/**
 * The titles on this device, read from the categories store the sync writes:
 * D/cats.db, table cats(code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER,
 * kind TEXT), in the order the sync wrote them; kind "journal" makes a JournalCategory. A singleton;
 * resetInstance after each sync.
 */
public class CategoriesDB {
	public static final String DB_NAME = "cats.db";
	public static final String TABLE = "cats";

	private static CategoriesDB instance = null;

	private final String dbPath;
	/** null until the store has been read; stays null while there is no store. */
	private ArrayList<ContentCategory> cats = null;

	private CategoriesDB(Context context) {
		dbPath = UBActivity.getDataDir(context) + DB_NAME;
	}

	public static synchronized CategoriesDB getCategoriesDB(Context context) {
		if (instance == null)
			instance = new CategoriesDB(context);
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	private synchronized ArrayList<ContentCategory> getCats() {
		if (cats != null)
			return cats;
		ArrayList<ContentCategory> list = new ArrayList<ContentCategory>();
		if (!new File(dbPath).exists())
			return list;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.rawQuery("SELECT code, name, version, resid, kind FROM " + TABLE + " ORDER BY rowid", null);
			while (cursor.moveToNext()) {
				int code = cursor.getInt(0);
				String name = cursor.getString(1);
				int version = cursor.isNull(2) ? 0 : cursor.getInt(2);
				int resid = cursor.getInt(3);
				if (name == null)
					continue;
				if (code == DrugInteractionsCategory.CATCODE)
					list.add(new DrugInteractionsCategory(name, version, code, resid));
				else if (CatsSyncDB.KIND_JOURNAL.equals(cursor.getString(4)))
					list.add(new JournalCategory(name, version, code, resid));
				else
					list.add(new ContentCategory(name, version, code, resid));
			}
			cats = list;
		} catch (SQLiteException e) {
			Log.e("ub", "CategoriesDB: " + e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return list;
	}

	/**
	 * @return the code of the title with this name, or -1 if there is none.
	 */
	public int getCatCode(String name) {
		ContentCategory cat = getCategory(null, name);
		return cat == null ? -1 : cat.getCatCode();
	}

	public ContentCategory getCategory(Context context, int catCode) {
		for (ContentCategory cat : getCats())
			if (cat.getCatCode() == catCode)
				return cat;
		return null;
	}

	public ContentCategory getCategory(Context context, String name) {
		if (name == null)
			return null;
		for (ContentCategory cat : getCats())
			if (name.equals(cat.getName()))
				return cat;
		return null;
	}

	/**
	 * @return the title at this position of the store, or null if there is none.
	 */
	public ContentCategory getCategoryByIndex(int index) {
		ArrayList<ContentCategory> list = getCats();
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/**
	 * Adds one entry per title; with withDrugInteractions false the drug-interaction title is left
	 * out.
	 */
	public void collectListModelItems(Context context, ArrayList<Category> items, boolean withDrugInteractions) {
		for (ContentCategory cat : getCats())
			if (withDrugInteractions || !(cat instanceof DrugInteractionsCategory))
				items.add(cat);
	}

	/**
	 * Adds each SQL-style title's "abt" property, an HTML line such as
	 * &lt;a href="..."&gt;Title&lt;/a&gt;, when it has one.
	 */
	public void collectAbts(Context context, ArrayList<String> abts) {
		for (ContentCategory cat : getCats()) {
			if (!cat.getIsSQLStyle(context))
				continue;
			String abt = cat.getProperty(context, "abt");
			if (abt != null && abt.indexOf('>') >= 0 && abt.lastIndexOf('<') > abt.indexOf('>'))
				abts.add(abt);
		}
	}

	/**
	 * The title holding record recId: the one named preferredCat if it holds it, else the first
	 * that does. If none holds it, the preferred title (if any) is returned so its load fails and
	 * its version gets nulled.
	 */
	public ContentCategory find(Context context, int recId, String preferredCat) {
		ContentCategory preferred = getCategory(context, preferredCat);
		if (preferred != null && preferred.contains(context, recId))
			return preferred;
		for (ContentCategory cat : getCats())
			if (cat != preferred && cat.contains(context, recId))
				return cat;
		return preferred;
	}

	/**
	 * One IndexRecord for each id (the keys of ids) that the title named catName holds.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context context, String catName, SparseIntArray ids) {
		ArrayList<IndexRecord> records = new ArrayList<IndexRecord>();
		ContentCategory cat = getCategory(context, catName);
		if (cat != null && ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				int id = ids.keyAt(i);
				if (cat.contains(context, id))
					records.add(new IndexRecord(new RecordUrl(id), cat));
			}
		}
		return records;
	}

	/**
	 * Marks the stored version of a title as unknown, so the next sync fetches it again.
	 */
	public synchronized void nullOutVersion(ContentCategory category) {
		if (category == null || !new File(dbPath).exists())
			return;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues cv = new ContentValues();
			cv.putNull("version");
			db.update(TABLE, cv, "code=?", new String[]{String.valueOf(category.getCatCode())});
		} catch (SQLiteException e) {
			Log.e("ub", "CategoriesDB.nullOutVersion: " + e);
		} finally {
			if (db != null)
				db.close();
		}
	}
}
