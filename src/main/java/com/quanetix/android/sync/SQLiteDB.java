package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The SQL-style titles: downloads the SQLite files the server lists for the account into D and
 * keeps the registry D/sqlitedbs.db, table dbs(catcode, dbname, version), that the readers use.
 */
public class SQLiteDB {
	public static final String DB_NAME = "sqlitedbs.db";
	public static final String TABLE = "dbs";

	private final String baseUrl, baseDataDir, customerKey, creatorId;
	private final SyncService service;

	public SQLiteDB(String baseUrl, String baseDataDir, String customerKey, String creatorId, SyncService service) {
		this.baseUrl = baseUrl;
		this.baseDataDir = baseDataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.service = service;
	}

	/** Opens (and creates when needed) the registry in dataDir; null on error. */
	static SQLiteDatabase openRegistry(String dataDir, boolean create) {
		File f = new File(dataDir + DB_NAME);
		if (!create && !f.exists())
			return null;
		try {
			new File(dataDir).mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null,
					create ? SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY : SQLiteDatabase.OPEN_READONLY);
			if (create)
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (catcode INTEGER PRIMARY KEY, dbname TEXT, version INTEGER)");
			return db;
		} catch (SQLiteException e) {
			Log.e("sync", "SQLiteDB registry: " + e);
			return null;
		}
	}

	/** Registered titles by category code. */
	static HashMap<Integer, SQLiteRec> readRegistry(String dataDir) {
		HashMap<Integer, SQLiteRec> recs = new HashMap<Integer, SQLiteRec>();
		SQLiteDatabase db = openRegistry(dataDir, false);
		if (db == null)
			return recs;
		Cursor c = null;
		try {
			c = db.query(TABLE, new String[] { "catcode", "dbname", "version" }, null, null, null, null, null);
			while (c.moveToNext())
				recs.put(c.getInt(0), new SQLiteRec(c.getInt(0), c.getString(1), c.getInt(2)));
		} catch (SQLiteException e) {
			Log.e("sync", "SQLiteDB.readRegistry: " + e);
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
		return recs;
	}

	/**
	 * The registered title of a category, or null when none is registered or its file is missing.
	 */
	public static SQLiteRec getRecByCatcode(int catCode, String baseDataDir, String crId) {
		String dataDir = UBActivity.getDataDir(baseDataDir, crId);
		SQLiteRec rec = readRegistry(dataDir).get(catCode);
		if (rec == null || rec.getDBName() == null || !new File(dataDir + rec.getDBName()).exists())
			return null;
		return rec;
	}

	/**
	 * Fetches the server's list (syncdb/list) and downloads every file that is new or of another
	 * version (syncdb/get); titles no longer listed are dropped with their files. False when the
	 * list or a download fails or a cancel was requested.
	 *
	 * @param syncStatus progress, may be null
	 */
	public boolean syncSQLiteDBs(SyncStatus syncStatus) {
		String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		JSONArray dbs = HttpConnectivity.getList(baseUrl + SyncService.BASE_URL_DB_APPEND + "/list?id="
				+ HttpConnectivity.enc(customerKey) + "&cid=" + HttpConnectivity.enc(creatorId), "dbs");
		if (dbs == null)
			return false;

		HashMap<Integer, SQLiteRec> have = readRegistry(dataDir);
		SQLiteDatabase reg = openRegistry(dataDir, true);
		if (reg == null)
			return false;
		boolean ok = true;
		try {
			Set<Integer> listed = new HashSet<Integer>();
			for (int i = 0; i < dbs.length(); i++) {
				JSONObject d = dbs.optJSONObject(i);
				if (d == null)
					continue;
				int catcode = d.optInt("catcode");
				String dbname = new File(d.optString("dbname")).getName();
				int version = d.optInt("version");
				if (dbname.length() == 0 || dbname.equals(DB_NAME))
					continue;
				listed.add(catcode);
				SQLiteRec old = have.get(catcode);
				if (old != null && old.getVersion() == version && dbname.equals(old.getDBName())
						&& new File(dataDir + dbname).exists())
					continue;
				if (syncStatus != null && syncStatus.getCancelRequested())
					return false;
				if (syncStatus != null) {
					syncStatus.setText(service.getString(R.string.sync_downloading_title, d.optString("name", dbname)));
					syncStatus.setProg(i, dbs.length());
				}
				boolean got = HttpConnectivity.download(baseUrl + SyncService.BASE_URL_DB_APPEND + "/get?id="
						+ HttpConnectivity.enc(customerKey) + "&cid=" + HttpConnectivity.enc(creatorId)
						+ "&db=" + HttpConnectivity.enc(dbname), new File(dataDir + dbname));
				if (got) {
					ContentValues cv = new ContentValues();
					cv.put("catcode", catcode);
					cv.put("dbname", dbname);
					cv.put("version", version);
					reg.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					if (old != null && !dbname.equals(old.getDBName()))
						new File(dataDir + old.getDBName()).delete();
				}
				else {
					Log.e("sync", "SQLiteDB: download failed: " + dbname);
					ok = false;
				}
				if (syncStatus != null)
					syncStatus.advancePhase();
			}
			for (SQLiteRec old : have.values()) {
				if (!listed.contains(old.getCatcode())) {
					reg.delete(TABLE, "catcode = ?", new String[] { String.valueOf(old.getCatcode()) });
					new File(dataDir + old.getDBName()).delete();
				}
			}
		} finally {
			reg.close();
		}
		return ok;
	}
}
