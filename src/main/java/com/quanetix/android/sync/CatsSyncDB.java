package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.BadgePropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The categories (titles) of the account: takes the profile's list (Profile.setCatsAndJournals),
 * downloads the Palm-style titles' record file and code index into D, and writes the categories
 * store D/cats.db, table cats(code, name, version, resid, kind), that category.CategoriesDB reads.
 */
public class CatsSyncDB {
	public static final String DB_NAME = "cats.db";
	public static final String TABLE = "cats";
	public static final String KIND_SQL = "sql";
	public static final String KIND_PALM = "palm";
	/** A Palm-style title whose records are journal issues (the profile's "journals"). */
	public static final String KIND_JOURNAL = "journal";

	/** One category as the profile lists it. */
	public static class Cat {
		public final int code;
		public final String name;
		public final int version;
		public final int resid;
		public final String kind;

		public Cat(int code, String name, int version, int resid, String kind) {
			this.code = code;
			this.name = name;
			this.version = version;
			this.resid = resid;
			this.kind = kind;
		}
	}

	private final SyncService service;
	private final String baseDataDir, creatorId, dataDir;
	private boolean isOK = false;
	private final ArrayList<Cat> cats = new ArrayList<Cat>();
	private final HashMap<Integer, Cat> stored = new HashMap<Integer, Cat>();

	public CatsSyncDB(SyncService service, String baseDataDir, String creatorId, String pkg) {
		this.service = service;
		this.baseDataDir = baseDataDir;
		this.creatorId = creatorId;
		this.dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		SQLiteDatabase db = open();
		if (db != null) {
			Cursor c = null;
			try {
				c = db.query(TABLE, new String[] { "code", "name", "version", "resid", "kind" }, null, null, null, null, null);
				while (c.moveToNext())
					stored.put(c.getInt(0), new Cat(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4)));
				isOK = true;
			} catch (SQLiteException e) {
				Log.e("sync", "CatsSyncDB: " + e);
			} finally {
				if (c != null)
					c.close();
				db.close();
			}
		}
	}

	private SQLiteDatabase open() {
		try {
			File d = new File(dataDir);
			if (!d.exists() && !d.mkdirs())
				return null;
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir + DB_NAME), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (code INTEGER PRIMARY KEY, name TEXT, version INTEGER, resid INTEGER, kind TEXT)");
			return db;
		} catch (SQLiteException e) {
			Log.e("sync", "CatsSyncDB.open: " + e);
			return null;
		}
	}

	public boolean getIsOK() {
		return isOK;
	}

	/** Adds a category of the profile (called while the profile is read). */
	public void addCat(int code, String name, int version, int resid, String kind) {
		cats.add(new Cat(code, name, version, resid, KIND_PALM.equals(kind) || KIND_JOURNAL.equals(kind) ? kind : KIND_SQL));
	}

	public ArrayList<Cat> getCats() {
		return cats;
	}

	/** Record file and code index of a Palm-style title. */
	private File recordFile(Cat c) {
		return new File(dataDir + ContentCategory.getDBNAME(c.name, creatorId));
	}

	private File indexFile(Cat c) {
		return new File(dataDir + "i_" + c.name.substring(0, Math.min(24, c.name.length())));
	}

	private boolean isCurrent(Cat c) {
		if (!KIND_SQL.equals(c.kind)) {
			Cat old = stored.get(c.code);
			return old != null && old.version == c.version && recordFile(c).exists() && indexFile(c).exists();
		}
		SQLiteRec rec = SQLiteDB.getRecByCatcode(c.code, baseDataDir, creatorId);
		return rec != null && rec.getVersion() == c.version;
	}

	/** The categories of the profile whose content is new or of another version. */
	public int getNumCatsForUpdating() {
		int n = 0;
		for (Cat c : cats)
			if (!isCurrent(c))
				n++;
		return n;
	}

	/**
	 * Downloads the Palm-style titles that changed (cogniq/cat, f=z record file, f=i code index) and
	 * rewrites the categories store: every category of the profile whose content is present, and no
	 * other; a title new to it or of another version gets its badge (BadgePropsLoader). The
	 * SQL-style files are fetched before, by SQLiteDB. False when a download failed or a cancel was
	 * requested.
	 */
	public boolean load(SyncStatus syncStatus, String baseUrl, String customerKey) {
		boolean ok = true;
		HashSet<Integer> fresh = new HashSet<Integer>();
		for (Cat c : cats) {
			if (KIND_SQL.equals(c.kind) || isCurrent(c))
				continue;
			if (syncStatus.getCancelRequested()) {
				ok = false;
				break;
			}
			syncStatus.setText(service.getString(R.string.sync_downloading_title, c.name));
			String url = baseUrl + SyncService.BASE_URL_APPEND + "/cat?id=" + HttpConnectivity.enc(customerKey)
					+ "&cid=" + HttpConnectivity.enc(creatorId) + "&code=" + c.code + "&f=";
			if (HttpConnectivity.download(url + "z", recordFile(c)) && HttpConnectivity.download(url + "i", indexFile(c)))
				fresh.add(c.code);
			else {
				Log.e("sync", "CatsSyncDB: download failed: " + c.code);
				ok = false;
			}
			syncStatus.advancePhase();
		}

		SQLiteDatabase db = open();
		if (db == null)
			return false;
		HashSet<Integer> listed = new HashSet<Integer>();
		BadgePropsLoader badges = BadgePropsLoader.getProperties(service);
		try {
			db.beginTransaction();
			try {
				db.delete(TABLE, null, null);
				for (Cat c : cats) {
					listed.add(c.code);
					int version;
					if (!KIND_SQL.equals(c.kind)) {
						Cat old = stored.get(c.code);
						if (fresh.contains(c.code))
							version = c.version;
						else if (isCurrent(c))
							version = c.version;
						else if (old != null && recordFile(c).exists() && indexFile(c).exists())
							version = old.version;
						else
							continue;
					}
					else {
						SQLiteRec rec = SQLiteDB.getRecByCatcode(c.code, baseDataDir, creatorId);
						if (rec == null)
							continue;
						version = rec.getVersion();
					}
					// a new or updated title shows its badge until its row is opened
					if (!stored.containsKey(c.code) || stored.get(c.code).version != version)
						badges.setProperty(String.valueOf(c.code), "1");
					ContentValues cv = new ContentValues();
					cv.put("code", c.code);
					cv.put("name", c.name);
					cv.put("version", version);
					cv.put("resid", c.resid);
					cv.put("kind", c.kind);
					db.insert(TABLE, null, cv);
				}
				db.setTransactionSuccessful();
				badges.save(service);
			} finally {
				db.endTransaction();
			}
			for (Cat old : stored.values())
				if (!listed.contains(old.code) && !KIND_SQL.equals(old.kind)) {
					recordFile(old).delete();
					indexFile(old).delete();
				}
		} catch (SQLiteException e) {
			Log.e("sync", "CatsSyncDB.load: " + e);
			ok = false;
		} finally {
			db.close();
		}
		return ok;
	}
}
