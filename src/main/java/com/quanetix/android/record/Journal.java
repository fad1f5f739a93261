package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

import java.io.File;
import java.util.ArrayList;

/**
 * A journal issue of a content title: a record whose table of contents (its articles) is kept in
 * its own database, D/journal_<code>.db, table articles(toc INTEGER PRIMARY KEY, title TEXT,
 * authors TEXT, source TEXT, url TEXT). The record view shows it as a JournalTOCView; an article
 * (toc > 0) is a JournalArticle that shows its web page.
 */
public class Journal extends WebRecord {

	private static final String DB_PREFIX = "journal_";
	private static final String DB_SUFFIX = ".db";

	private ArrayList<JournalArticle> articles = null;

	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
		@Override
		public Journal createFromParcel(Parcel source) {
			return new Journal(source);
		}

		@Override
		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	public Journal(int id, ContentCategory cat, String title, long time) {
		super(id, cat, title, time);
	}

	public Journal(Parcel source) {
		super(source);
	}

	static File getDBFile(Context context, int code) {
		return new File(UBActivity.getDataDir(context) + DB_PREFIX + code + DB_SUFFIX);
	}

	/** True if the record with this code is a journal, i.e. its table of contents is on the device. */
	public static boolean dbExists(Context context, int code) {
		return getDBFile(context, code).exists();
	}

	/**
	 * The articles of this issue in table-of-contents order, read once from its database.
	 */
	public ArrayList<JournalArticle> getArticles(Context context) {
		if (articles == null) {
			ArrayList<JournalArticle> list = new ArrayList<JournalArticle>();
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = SQLiteDatabase.openDatabase(getDBFile(context, id).getPath(), null, SQLiteDatabase.OPEN_READONLY);
				c = db.rawQuery("SELECT toc, title, authors, source, url FROM articles ORDER BY toc", null);
				while (c.moveToNext()) {
					JournalArticle ja = new JournalArticle(id, c.getInt(0), category, c.getString(1), time);
					ja.setDetails(c.getString(2), c.getString(3), c.getString(4));
					list.add(ja);
				}
				loadResult = LoadResult.load_success;
			} catch (SQLiteException se) {
				Log.e("ub", "Journal.getArticles " + se);
				loadResult = LoadResult.load_failure;
			} finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
			articles = list;
		}
		return articles;
	}

	/**
	 * The article at this table-of-contents position. Before the contents were read the article
	 * reads its own details when it is processed.
	 */
	public Record getArticle(int toc) {
		if (articles != null)
			for (JournalArticle ja : articles)
				if (ja.getToc() == toc)
					return ja;
		return new JournalArticle(id, toc, category, null, time);
	}

	@Override
	public String getUrl() {
		return IndexRecord.getUrl(id, "0");
	}

	@Override
	public String getHTML() {
		return "";
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	@Override
	public LoadResult processHTML(Context context) {
		getArticles(context);
		return loadResult;
	}

	@Override
	public void writeHTML(Context context) {
	}
}
