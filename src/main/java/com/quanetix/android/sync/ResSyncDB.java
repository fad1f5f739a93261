/*
 * Brings the account's resource table in line with the server. The /res list is compared by id
 * with the stored rows' versions: a listed resource whose version differs or has no row is
 * downloaded and its row replaced, and stored ids the list no longer names are deleted. Progress,
 * text and cancel go through the shared SyncStatus.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceDB.ColumnName;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The resources of the account: fetches the server's list (cogniq/res), downloads every resource
 * that is new or of another version (cogniq/res/<id>) into D/res.db and drops the rows that are no
 * longer listed.
 */
public class ResSyncDB {
	private final SyncService service;
	private final String baseDataDir, baseUrl, customerKey, creatorId, partnerId;
	private final boolean isTabletMode;

	public ResSyncDB(SyncService service, String baseDataDir, String baseUrl, String customerKey, String creatorId,
			String partnerId, boolean isTabletMode) {
		this.service = service;
		this.baseDataDir = baseDataDir;
		this.baseUrl = baseUrl;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.partnerId = partnerId;
		this.isTabletMode = isTabletMode;
	}

	/**
	 * Built once per run and appended to both the list URL and each download URL.
	 */
	private String query() {
		return "?id=" + HttpConnectivity.enc(customerKey) + "&cid=" + HttpConnectivity.enc(creatorId)
				+ "&pt=" + HttpConnectivity.enc(partnerId) + "&pl=" + UBActivity.getPlatform(isTabletMode)
				+ "&did=" + HttpConnectivity.enc(UBActivity.getDeviceID(service));
	}

	/** False when the list or a download fails or a cancel was requested. */
	public boolean syncResources(SyncStatus syncStatus) {
		syncStatus.setText(service.getString(R.string.sync_resources_msg));
		String q = query();
		JSONArray res = HttpConnectivity.getList(baseUrl + SyncService.BASE_URL_APPEND + "/res" + q, "res");
		// A missing list ends the run before the database is opened, so no rows are deleted.
		if (res == null)
			return false;

		SQLiteDatabase db = open();
		if (db == null)
			return false;
		boolean ok = true;
		try {
			HashMap<Integer, Integer> have = new HashMap<Integer, Integer>();
			Cursor c = db.query(ResourceDB.DB_TABLE_NAME, new String[] { ColumnName.id.name(), ColumnName.version.name() },
					null, null, null, null, null);
			while (c.moveToNext())
				have.put(c.getInt(0), c.getInt(1));
			c.close();

			HashSet<Integer> listed = new HashSet<Integer>();
			for (int i = 0; i < res.length(); i++) {
				JSONObject r = res.optJSONObject(i);
				if (r == null)
					continue;
				// An entry without id or version reads them as 0, as optInt does.
				int id = r.optInt("id");
				int version = r.optInt("version");
				listed.add(id);
				Integer old = have.get(id);
				// Unboxes old, so a stored 3 and a listed 3 skip the download, while a stored 3
				// and a listed 4, or no stored row, fetch it.
				if (old != null && old == version)
					continue;
				// Checked only before a download; returning here still closes the database in
				// finally but skips the final progress and phase step, and rows already replaced
				// stay.
				if (syncStatus.getCancelRequested())
					return false;
				// Progress counts list positions, skipped entries included: the 4th of 10 entries
				// shows 3 of 10.
				syncStatus.setProg(i, res.length());
				byte[] blob = fetch(baseUrl + SyncService.BASE_URL_APPEND + "/res/" + id + q);
				// A failed download keeps any old row, and since the id is already in listed it is
				// not removed below.
				if (blob == null) {
					Log.e("sync", "ResSyncDB: download failed: " + id);
					ok = false;
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put(ColumnName.id.name(), id);
				cv.put(ColumnName.type.name(), r.optString("type"));
				cv.put(ColumnName.version.name(), version);
				cv.put(ColumnName.extra.name(), r.optString("extra"));
				cv.put(ColumnName.blob.name(), blob);
				cv.putNull(ColumnName.dbname.name());
				cv.put(ColumnName.filepos.name(), 0);
				cv.put(ColumnName.blobsize.name(), blob.length);
				// The table has no key, so every row with this id is deleted before the insert to
				// keep one row per id; both are committed in one transaction.
				db.beginTransaction();
				try {
					db.delete(ResourceDB.DB_TABLE_NAME, ColumnName.id.name() + " = ?", new String[] { String.valueOf(id) });
					db.insert(ResourceDB.DB_TABLE_NAME, null, cv);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			// Runs even after failed downloads; an empty server list deletes every stored row.
			for (Integer id : have.keySet())
				if (!listed.contains(id))
					db.delete(ResourceDB.DB_TABLE_NAME, ColumnName.id.name() + " = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			Log.e("sync", "ResSyncDB: " + e);
			ok = false;
		} finally {
			db.close();
		}
		// Reached after a full pass or an SQL error, not after the early returns above.
		syncStatus.setProg(100, 100);
		syncStatus.advancePhase();
		return ok;
	}

	/** D/res.db, created with the table ResourceDB reads when it is new. */
	private SQLiteDatabase open() {
		String dataDir = UBActivity.getDataDir(baseDataDir, creatorId);
		try {
			File d = new File(dataDir);
			if (!d.exists() && !d.mkdirs())
				return null;
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir + ResourceDB.DB_NAME), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + ResourceDB.DB_TABLE_NAME + " ("
					+ ColumnName.id.name() + " INTEGER, "
					+ ColumnName.type.name() + " STRING, "
					+ ColumnName.version.name() + " INTEGER, "
					+ ColumnName.extra.name() + " STRING, "
					+ ColumnName.blob.name() + " BLOB, "
					+ ColumnName.dbname.name() + " STRING, "
					+ ColumnName.filepos.name() + " INTEGER, "
					+ ColumnName.blobsize.name() + " INTEGER)");
			return db;
		} catch (SQLiteException e) {
			Log.e("sync", "ResSyncDB.open: " + e);
			return null;
		}
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				// Any status other than 200 yields null, like an IOException, and the caller
				// counts it as a failed download.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				return PalmHelper.readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (java.io.IOException e) {
			Log.e("sync", "ResSyncDB.fetch: " + e);
			return null;
		}
	}
}
