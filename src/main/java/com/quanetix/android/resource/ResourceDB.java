/*
 * Keeps a table of resource records in an SQLite file under the app's data directory and turns
 * each row into a ResourceRec. getResourceDB hands out a shared instance and rebuilds it when the
 * file is missing or its computed path has changed. The constructor creates the directory, and
 * creates the table only together with a new file. Each lookup opens the database, filters rows
 * with a WHERE clause built from escaped literals, walks the cursor through createResRec, then
 * closes the cursor and the database. A row's blob comes either from a ResEXRDB store named in its
 * dbname column, cached per name, or from the row's own blob column.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ResourceDB {

	public static final String DB_NAME = "res.db";
	public static final String DB_TABLE_NAME = "resources";

	
	/**
	 * The constant names are also the column names, both in CREATE TABLE and in every lookup, so
	 * renaming a constant renames a column.
	 */
	public enum ColumnName {
		id, type, version, extra, blob, dbname, filepos, blobsize
	}

	/**
	 * Shared instance handed out by getResourceDB; resetInstance clears it so the next call builds
	 * a new one.
	 */
	private static ResourceDB instance = null;

	private File dbFile = null;
	/**
	 * ResEXRDB objects keyed by dbname, so each named store is created at most once per ResourceDB
	 * instance and reused across rows and calls.
	 */
	private HashMap<String, ResEXRDB> exrResDBCache = new HashMap<String, ResEXRDB>();

	/**
	 * dataDir is joined to DB_NAME by plain concatenation, so it must end with a path separator.
	 * If mkdirs fails, dbFile stays null, getSQLDB then returns null, and every lookup finds
	 * nothing.
	 */
	private ResourceDB(String dataDir) {
		boolean succeeded = false;
		
		File path1 = new File(dataDir);
		if (!path1.exists())
			succeeded = path1.mkdirs();
		else
			succeeded = true;
		if (succeeded) {
			dbFile = new File(dataDir + DB_NAME);
			// An existing file is taken to already hold the table; the table is created only
			// alongside a new file.
			if (!dbFile.exists()) {
	    		SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	
					//Create table
					sqlDB.execSQL("CREATE TABLE IF NOT EXISTS "
									+ " " + DB_TABLE_NAME + " (" 
									+ ColumnName.id.name() + " INTEGER, "
									+ ColumnName.type.name() + " STRING, "
									+ ColumnName.version.name() + " INTEGER, "
									+ ColumnName.extra.name() + " STRING, "
									+ ColumnName.blob.name() + " BLOB, "
									+ ColumnName.dbname.name() + " STRING, "
									+ ColumnName.filepos.name() + " INTEGER, " 
									+ ColumnName.blobsize.name() + " INTEGER)");
					sqlDB.close();
				
			}
		}
	}

	/**
	 * The path is recomputed from the creator id on every call, so a different creator id yields a
	 * different file and a new instance.
	 */
	public static ResourceDB getResourceDB(Context context) {
		String creatorId = PropsLoader.getCreatorId(context);
		String dataDir = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId);
		File dbFile = new File(dataDir + DB_NAME);
		
		// Dropping the instance when the file is gone makes the constructor run again, which
		// recreates the file and the table.
		if (!dbFile.exists()) instance = null;
		if (instance != null) {
			File f = instance.getDBFile();
			if (f == null || !f.getAbsolutePath().equals(dbFile.getAbsolutePath()))
				instance = null;
		}
		if (instance == null) {
			instance = new ResourceDB(dataDir);
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	/**
	 * Opens a new connection on every call, which the caller must close. Logs and returns null
	 * when there is no file or the open fails.
	 */
	private SQLiteDatabase getSQLDB() {
		SQLiteDatabase sqlDB = null;
		if (dbFile != null) {
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException se) {
				Log.e("ub", "ResourceDB.getSQLDB, " + se);
				//return on null, will check that and other places;
			}
		}
		return sqlDB;
	}

	// Quotes a value as an SQL string literal; null is written as the text "null"
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	
	/**
	 * Returns an empty cursor on any SQLite error and null for a null database; callers then call
	 * moveToFirst on the result.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where) {
		Cursor c = null;
		try {
			c = sqlDB.query(DB_TABLE_NAME, cols, where, null, null, null, null);
		} catch (NullPointerException npe) {
			Log.e("ub", "DB query " + npe.toString());
		} catch (SQLiteException se) {
			Log.e("ub", "DB query " + se.toString());
			// An empty MatrixCursor with the requested columns lets the callers' moveToFirst,
			// getCount and close run as they would for a query with no matches.
			c = new MatrixCursor(cols);
		}

		return c;
	}

	private ResourceRec createResRec(Context context, Cursor c) {
		return createResRec(context, c, true);
	}
	/**
	 * Reads columns by name, so the cursor must be positioned on a row and carry every column read
	 * here. The blob column is needed only when getBlob is true and dbname is null.
	 */
	private ResourceRec createResRec(Context context, Cursor c, boolean getBlob) {
		int colRes = 0;

		colRes = c.getColumnIndex(ColumnName.id.name());
		int id = c.getInt(colRes);

		colRes = c.getColumnIndex(ColumnName.type.name());
		String type = c.getString(colRes);
		colRes = c.getColumnIndex(ColumnName.version.name());

		int version = c.getInt(colRes);
		
		colRes = c.getColumnIndex(ColumnName.extra.name());
		String extra = c.getString(colRes);

		colRes = c.getColumnIndex(ColumnName.dbname.name());
		String dbname = c.getString(colRes);

		colRes = c.getColumnIndex(ColumnName.filepos.name());
		int filePos = c.getInt(colRes);

		colRes = c.getColumnIndex(ColumnName.blobsize.name());
		int blobSize = c.getInt(colRes);

		// id and version become strings, e.g. 20001 and 3 become "20001" and "3".
		ResourceRec rr = new ResourceRec("" + id, type, ("" + version), extra, dbname, filePos, blobSize);

		if (getBlob) {
			String customerKey = PropsLoader.getProperties(context).getCustomerKey();
			// A non-null dbname sends the record, the customer key and the creator id to that
			// store's getBlob; otherwise the row's own blob bytes go to setBlob.
			if (dbname != null) {
				ResEXRDB exrResDB;
				if (exrResDBCache.containsKey(dbname)) {
					exrResDB = exrResDBCache.get(dbname);
				} else {
					exrResDB = new ResEXRDB(dbname);
					exrResDBCache.put(dbname, exrResDB);
				}
				exrResDB.getBlob(context, rr, customerKey, PropsLoader.getCreatorId(context));
			} else {
				colRes = c.getColumnIndex(ColumnName.blob.name());
				byte[] blobFromDB = c.getBlob(colRes);
				rr.setBlob(context, blobFromDB, customerKey);
			}
		}
		return rr;
	}
	
	public File getDBFile() {
		return dbFile;
	}
	
	/**
	 * Appends every row of the given type to out without clearing it first; getBlob false skips
	 * blob loading.
	 */
	public void getResourcesByType(Context context, String type, ArrayList<ResourceRec> out, boolean getBlob) {
		ResourceRec rr;

		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			String where = ColumnName.type.name() + "=" + sqlString(type);
			String[] cols = {"*"};
			Cursor c = query(sqlDB, cols, where);
			c.moveToFirst();

			int size = c.getCount();
			for (int i = 0 ; i < size ; i++) {
				rr = createResRec(context, c, getBlob);
				out.add(rr);
				c.moveToNext();
			}
			c.close();
			sqlDB.close();
		}
	}

	/**
	 * Returns true when any row matches, even if rrs is null, so passing null makes this an
	 * existence check. A null extra drops that condition and matches on type alone. Blobs are
	 * always loaded.
	 */
	public boolean getResourcesByTypeExtra(Context context, String type, String extra, ArrayList<ResourceRec> rrs) {
		boolean found = false;

		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			String where = ""
							+ ColumnName.type.name() + "=" + sqlString(type)
							+ (extra == null ? "" : " AND " + ColumnName.extra.name() + "=" + sqlString(extra));
			String[] cols = {"*"};
			Cursor c = query(sqlDB, cols, where);
			c.moveToFirst();

			int size = c.getCount();
			if (size > 0) found = true;
			if (rrs != null) {
				for (int i = 0 ; i < size ; i++) {
					ResourceRec rr = createResRec(context, c);
					rrs.add(rr);
					c.moveToNext();
				}
			}
			c.close();
			sqlDB.close();
		}
		return found;
	}
	
	/**
	 * Uses the same filter as getResourcesByTypeExtra but selects only the id column, so no
	 * records are built and no blobs are loaded.
	 */
	public boolean getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> rrIds) {
		boolean found = false;

		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			String where = ColumnName.type.name() + "=" + sqlString(type) + (extra == null ? "" : " AND " + ColumnName.extra.name() + "=" + sqlString(extra));
			String[] cols = {ColumnName.id.name()};
			Cursor c = query(sqlDB, cols, where);
			c.moveToFirst();

			int size = c.getCount();
			if (size > 0) found = true;
			if (rrIds != null) {
				for (int i = 0 ; i < size ; i++) {
					int colRes = c.getColumnIndex(ColumnName.id.name());
					int id = c.getInt(colRes);
					rrIds.add(id);
					c.moveToNext();
				}
			}
			c.close();
			sqlDB.close();
		}
		return found;
	}
	

	/**
	 * Returns the first row for the type, or null. With several matches and no ORDER BY, SQLite
	 * decides which row comes first.
	 */
	public ResourceRec getResourceByType(Context context, String type) {
		ResourceRec rr = null;

		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			String where = ColumnName.type.name() + "=" + sqlString(type);
			String[] cols = {"*"};
			Cursor c = query(sqlDB, cols, where);
			c.moveToFirst();

			if (c.getCount() > 0) {
				rr = createResRec(context, c);
			}
			c.close();
			sqlDB.close();
		}
		return rr;
	}

	/**
	 * A null extra returns null without opening the database; a null type matches on extra alone.
	 */
	public ResourceRec getResourceByExtra(Context context, String extra, String type) {
		ResourceRec rr = null;

		if (extra != null) {
			SQLiteDatabase sqlDB = getSQLDB();
			
			if (sqlDB != null) {
				String where = ColumnName.extra.name() + "=" + sqlString(extra)
						+ (type == null ? "" : " AND " + ColumnName.type.name() + "=" + sqlString(type));
				String[] cols = {"*"};
				Cursor c = query(sqlDB, cols, where);
				c.moveToFirst();
				if (c.getCount() > 0) {
					rr = createResRec(context, c);
				}
				c.close();
				sqlDB.close();
			}
		}
		return rr;
	}

	/**
	 * Builds the full record, blob included, just to test whether it exists.
	 */
	public boolean hasResourceByExtraType(Context context, String extra, String type) {
		boolean found = (getResourceByExtra(context, extra, type) != null);
		return found;
	}

	public ResourceRec getResourceByID(Context context, int id) {
		ResourceRec rr = null;

		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			// id is an int, so it is concatenated without quoting.
			String where = ColumnName.id.name() + "=" + id;
			String[] cols = {"*"};
			Cursor c = query(sqlDB, cols, where);
			c.moveToFirst();
			if (c.getCount() > 0) {
				rr = createResRec(context, c);
			}
			c.close();
			sqlDB.close();
		}
		return rr;
	}

	/**
	 * Rows are read once, without blobs, into a snapshot, so the adapter does not see later
	 * changes to the table.
	 */
	public BaseAdapter getResourcesListModel(final Context context) {
		final Vector<ResourceRec> rrs = new Vector<ResourceRec>();
		
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null) {
			String[] cols = {"*"};
			Cursor c = query(sqlDB, cols, null);
			c.moveToFirst();
			int numRRs = c.getCount();
			for (int i = 0 ; i < numRRs ; i++) {
				ResourceRec rr = createResRec(context, c, false);
				rrs.add(rr);
				c.moveToNext();
			}
			c.close();
			sqlDB.close();
		}
		
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return rrs.size();
			}

			@Override
			public Object getItem(int position) {
				ResourceRec rr = rrs.get(position);
				// A row with id 5, type "A", version "2" and extra "x" is shown as "5|A|2|x".
				return rr.getIDasInt() + "|" + rr.getType() + "|" + rr.getVer() + "|" + rr.getExtra();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A view is created only when none is offered for reuse; reused views keep their
				// black 14-size text and 5-pixel padding.
				if (convertView == null) {
					convertView = new TextView(context);
					((TextView)convertView).setTextColor(0xFF000000);
					((TextView)convertView).setTextSize(14);
					convertView.setPadding(5, 5, 5, 5);					
				}
				((TextView)convertView).setText((String)getItem(position));
				
				return convertView;
			}
		};
	}
	
	/**
	 * Deletes rows with id strictly between 20000 and 30000, then rows of type TST. Returns an
	 * empty string on success, or the exception text.
	 */
	private String removeEncryptedResources() {
		String exceptionStr = "";
		try {
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null) {
				String idName = ColumnName.id.name();
				sqlDB.delete(DB_TABLE_NAME, idName + ">20000 AND " + idName + "<30000", null);
				sqlDB.delete(DB_TABLE_NAME, ColumnName.type.name() + "=\"TST\"", null);
				sqlDB.close();
			}
		} catch (Exception e) {
			exceptionStr = "removeEncryptedResources(), exception: " + e.toString();
		}
		return exceptionStr;
	}
	
	

}
