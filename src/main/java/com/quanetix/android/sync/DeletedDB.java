package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Log of items removed on this device, kept until a sync has sent them to the server. Each row
 * holds the item's sync id and the time of its removal.
 */
public abstract class DeletedDB
{
	protected Context context;

	public DeletedDB(Context context)
	{
		this.context = context;
	}

	public abstract String getTableName();
	public abstract String getDBName();

	/**
	 * Open the database, creating the table if needed.
	 * @return - null if the database couldn't be opened
	 */
	protected SQLiteDatabase openOrCreateDB()
	{
		SQLiteDatabase sqlDB = null;
		try
		{
			sqlDB = context.openOrCreateDatabase(getDBName(), Context.MODE_PRIVATE, null);
			sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (id TEXT, time LONG);");
		}
		catch (Exception e)
		{
			Log.e("DeletedDB", "openOrCreateDB: " + e.toString());
			if (sqlDB != null)
				sqlDB.close();
			sqlDB = null;
		}
		return sqlDB;
	}

	/**
	 * Ids of the items removed at or after the given time, oldest first.
	 */
	public ArrayList<String> getRecordsAfterDate(long time)
	{
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			Cursor c = sqlDB.query(getTableName(), new String[]{"id"}, "time >= ?", new String[]{time + ""}, null, null, "time ASC");
			while (c.moveToNext())
				ids.add(c.getString(0));
			c.close();
			sqlDB.close();
		}
		return ids;
	}

	/**
	 * Removes the items removed before the given time, which a sync begun then has sent.
	 */
	public void removeRecordsBeforeDate(long time)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			sqlDB.delete(getTableName(), "time < ?", new String[]{time + ""});
			sqlDB.close();
		}
	}
}
