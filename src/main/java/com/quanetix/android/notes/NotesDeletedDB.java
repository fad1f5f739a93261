package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;

/**
 * Log of notes removed on this device, stored in the notes database file, for syncing.
 */
public class NotesDeletedDB extends DeletedDB
{
	private static final String TABLE_NAME = "UNNOTED_TABLE";
	private static NotesDeletedDB instance = null;

	private NotesDeletedDB(Context context)
	{
		super(context);
	}

	public static NotesDeletedDB getNotesDeletedDB(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new NotesDeletedDB(context.getApplicationContext());
		return instance;
	}

	public String getDBName()
	{
		return NotesDB.DBNAME;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	/**
	 * Logs the note's sync id, stamped with the time of removal.
	 */
	public void addRecord(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (note != null && sqlDB != null)
		{
			ContentValues entryValues = new ContentValues();
			entryValues.put("id", note.getID(true));
			entryValues.put("time", System.currentTimeMillis());
			sqlDB.insert(getTableName(), null, entryValues);
		}
		if (sqlDB != null)
			sqlDB.close();
	}
}
