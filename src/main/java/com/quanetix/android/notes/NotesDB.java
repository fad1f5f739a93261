package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.LastNotesSyncTime;
import com.quanetix.android.sync.SyncNotes;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

/**
 * The user's notes, in the app's notes database. Notes made or changed on this device are stamped
 * with the time of the change, and removed ones logged, so the next notes sync sends them; notes
 * that come from the server keep the server's time.
 */
public class NotesDB
{
	private static final String TAG = "NotesDB";
	public static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "notes";
	/** Schema version, kept as the database's user_version. */
	public static final int DB_VERSION = 2;
	private static final String[] COLS = {"id", "type", "catcode", "code", "length", "startLocation", "color", "note", "time", "title", "screenName"};

	private static NotesDB instance = null;
	private Context context;

	public NotesDB(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static NotesDB getInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new NotesDB(context);
		return instance;
	}

	/**
	 * Open the database, creating the notes table (at the current version) if it is missing.
	 * @return - null if the database couldn't be opened
	 */
	private SQLiteDatabase openOrCreateDB()
	{
		SQLiteDatabase sqlDB = null;
		try
		{
			sqlDB = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
			if (!hasNotesTable(sqlDB))
			{
				sqlDB.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, catcode INTEGER, code INTEGER, "
						+ "length INTEGER, startLocation TEXT, color TEXT, note TEXT, time INTEGER, title TEXT, screenName TEXT);");
				sqlDB.setVersion(DB_VERSION);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "openOrCreateDB: " + e.toString());
			if (sqlDB != null)
				sqlDB.close();
			sqlDB = null;
		}
		return sqlDB;
	}

	private static boolean hasNotesTable(SQLiteDatabase sqlDB)
	{
		Cursor c = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{TABLE_NAME});
		boolean has = c.getCount() > 0;
		c.close();
		return has;
	}

	/**
	 * False when a notes table of an earlier schema version is on the device.
	 */
	public boolean isNotesDBUpToDate()
	{
		if (!context.getDatabasePath(DBNAME).exists())
			return true;
		boolean upToDate = true;
		SQLiteDatabase sqlDB = null;
		try
		{
			sqlDB = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
			upToDate = !hasNotesTable(sqlDB) || sqlDB.getVersion() == DB_VERSION;
		}
		catch (Exception e)
		{
			Log.e(TAG, "isNotesDBUpToDate: " + e.toString());
		}
		finally
		{
			if (sqlDB != null)
				sqlDB.close();
		}
		return upToDate;
	}

	/**
	 * Drops the notes database file; the last notes sync time goes with it so the next sync is an
	 * initial one.
	 */
	public void deleteDataBase()
	{
		context.deleteDatabase(DBNAME);
		LastNotesSyncTime.getLastNotesSyncTime(context).setLastSync(0);
	}

	/**
	 * Creates the notes database and fills it from the server with an initial notes sync.
	 */
	public void createAndSync()
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
			sqlDB.close();
		SyncNotes.getSyncNotes(context).sync(null, true);
	}

	// ------------------------- reading -------------------------

	private static Note readNote(Cursor c)
	{
		Note.Type type;
		Note.Color color;
		try { type = Note.Type.valueOf(c.getString(1)); } catch (Exception e) { type = Note.Type.FTD; }
		try { color = Note.Color.valueOf(c.getString(6)); } catch (Exception e) { color = Note.Color.yellow; }
		return new Note(c.getInt(0), type, c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5), color,
				c.getLong(8), c.getString(7), c.getString(9), c.getString(10));
	}

	private ArrayList<Note> query(String where, String[] args, String orderBy)
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			Cursor c = sqlDB.query(TABLE_NAME, COLS, where, args, null, null, orderBy);
			while (c.moveToNext())
				notes.add(readNote(c));
			c.close();
			sqlDB.close();
		}
		return notes;
	}

	public int size()
	{
		int size = 0;
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			Cursor c = sqlDB.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
			if (c.moveToFirst())
				size = c.getInt(0);
			c.close();
			sqlDB.close();
		}
		return size;
	}

	/**
	 * @param newestFirst true: last changed first; false: oldest first
	 */
	public ArrayList<Note> getAllNotes(Context context, boolean newestFirst)
	{
		return query(null, null, newestFirst ? "time DESC, id DESC" : "time ASC, id ASC");
	}

	/**
	 * Notes on one record (or, for catcode 364, one citation PMID), in the order they were made.
	 */
	public ArrayList<Note> getNotesListByCode(Context context, int code)
	{
		return query("code=?", new String[]{code + ""}, "id ASC");
	}

	/**
	 * The notes of one record as the JSON array the page scripts' listNotes() takes.
	 */
	public JSONArray getNotesByCode(Context context, int code)
	{
		JSONArray ja = new JSONArray();
		for (Note n : getNotesListByCode(context, code))
			ja.put(n.toJSON());
		return ja;
	}

	/**
	 * @return the note, or null if there is none with that id
	 */
	public Note getNoteById(Context context, int dbId)
	{
		ArrayList<Note> notes = query("id=?", new String[]{dbId + ""}, null);
		return notes.size() > 0 ? notes.get(0) : null;
	}

	/**
	 * Notes changed at or after the given time.
	 */
	public Vector<Note> getNotesByDate(Context context, long time)
	{
		return new Vector<Note>(query("time >= ?", new String[]{time + ""}, "time ASC"));
	}

	public ArrayList<Note> getFilteredNotes(Context context, NoteFilter noteFilter)
	{
		if (noteFilter == null)
			return getAllNotes(context, true);
		switch (noteFilter.getType())
		{
			case COLOR:
				return query("color=? AND type<>? AND type<>?", new String[]{noteFilter.getValue(), Note.Type.MBN.name(), Note.Type.PBN.name()}, "time DESC, id DESC");
			case SCREENNAME:
				return query("type=? AND screenName=?", new String[]{Note.Type.PBN.name(), noteFilter.getValue()}, "time DESC, id DESC");
			case MY_BLUE_NOTES:
				return query("type=?", new String[]{Note.Type.MBN.name()}, "time DESC, id DESC");
			default:
				return getAllNotes(context, true);
		}
	}

	/**
	 * All notes, then each highlight colour in use, the user's blue notes if any, and one filter
	 * per screen name of shared blue notes.
	 */
	public ArrayList<NoteFilter> getAllFilters(Context context)
	{
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		String all = context.getString(com.quanetix.android.R.string.filter_notes);
		filters.add(new NoteFilter(NoteFilter.Type.ALL, all, all));
		for (Note.Color color : Note.Color.values())
		{
			if (color != Note.Color.blue && count("color=? AND type<>? AND type<>?", new String[]{color.name(), Note.Type.MBN.name(), Note.Type.PBN.name()}) > 0)
			{
				String title = Character.toUpperCase(color.name().charAt(0)) + color.name().substring(1) + " Notes";
				filters.add(new NoteFilter(NoteFilter.Type.COLOR, title, color.name()));
			}
		}
		if (count("type=?", new String[]{Note.Type.MBN.name()}) > 0)
			filters.add(new NoteFilter(NoteFilter.Type.MY_BLUE_NOTES, NoteFilter.MY_BLUE_NOTES, NoteFilter.MY_BLUE_NOTES));
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			Cursor c = sqlDB.rawQuery("SELECT DISTINCT screenName FROM " + TABLE_NAME + " WHERE type=? AND screenName<>'' ORDER BY screenName", new String[]{Note.Type.PBN.name()});
			while (c.moveToNext())
				filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, c.getString(0), c.getString(0)));
			c.close();
			sqlDB.close();
		}
		return filters;
	}

	private int count(String where, String[] args)
	{
		int n = 0;
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			Cursor c = sqlDB.rawQuery("SELECT count(*) FROM " + TABLE_NAME + " WHERE " + where, args);
			if (c.moveToFirst())
				n = c.getInt(0);
			c.close();
			sqlDB.close();
		}
		return n;
	}

	// ------------------------- writing -------------------------

	private static ContentValues values(Note note, long time)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", note.getType().name());
		cv.put("catcode", note.getCatcode());
		cv.put("code", note.getCode());
		cv.put("length", note.getLength());
		cv.put("startLocation", note.getStartLocation());
		cv.put("color", note.getColor().name());
		cv.put("note", note.getNote());
		cv.put("time", time);
		cv.put("title", note.getTitle());
		cv.put("screenName", note.getScreenName());
		return cv;
	}

	/**
	 * Stores a note made on this device and sets its new DB id on it.
	 * @return the new DB id, -1 on failure
	 */
	public int addNote(Note note)
	{
		return addNote(note, false);
	}

	/**
	 * @param fromServer true for a note the server sent: it keeps the server's time, gets the
	 *                   record's title if it has none
	 * @return the new DB id, -1 on failure
	 */
	public int addNote(Note note, boolean fromServer)
	{
		int id = -1;
		if (fromServer && (note.getTitle() == null || note.getTitle().length() == 0) && note.getCatcode() != 364)
		{
			try
			{
				Record r = note.toRecord(context);
				if (r != null)
					note.setTitle(r.getTitle(context));
			}
			catch (Exception e)
			{
				Log.i(TAG, "no title for server note: " + e.toString());
			}
		}
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			id = (int) sqlDB.insert(TABLE_NAME, null, values(note, fromServer ? note.getTime() : System.currentTimeMillis()));
			sqlDB.close();
		}
		note.setDBId(id);
		return id;
	}

	/**
	 * Saves the note's text, colour and type under its DB id.
	 */
	public void updateNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			ContentValues cv = new ContentValues();
			cv.put("type", note.getType().name());
			cv.put("color", note.getColor().name());
			cv.put("note", note.getNote());
			cv.put("time", System.currentTimeMillis());
			sqlDB.update(TABLE_NAME, cv, "id=?", new String[]{note.getDBID() + ""});
			sqlDB.close();
		}
	}

	/**
	 * Removes the note with the note's DB id and logs it for the next sync.
	 */
	public void removeNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			int n = sqlDB.delete(TABLE_NAME, "id=?", new String[]{note.getDBID() + ""});
			sqlDB.close();
			if (n > 0)
				NotesDeletedDB.getNotesDeletedDB(context).addRecord(note);
		}
	}

	// ---------------- server notes (matched by place, as their DB id is -1) ----------------

	private static final String SAME_PLACE = "catcode=? AND code=? AND startLocation=? AND length=?";

	private static String[] placeArgs(Note note)
	{
		return new String[]{note.getCatcode() + "", note.getCode() + "", note.getStartLocation(), note.getLength() + ""};
	}

	/**
	 * True if a note on the same text of the same record or citation is stored; sets its DB id on
	 * the given note.
	 */
	public boolean containsNote(Note note)
	{
		ArrayList<Note> notes = query(SAME_PLACE, placeArgs(note), null);
		if (notes.size() > 0)
			note.setDBId(notes.get(0).getDBID());
		return notes.size() > 0;
	}

	/**
	 * Takes a server note's text, colour, type, screen name and time into the stored one.
	 */
	public void updateServerNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			ContentValues cv = new ContentValues();
			cv.put("type", note.getType().name());
			cv.put("color", note.getColor().name());
			cv.put("note", note.getNote());
			cv.put("screenName", note.getScreenName());
			cv.put("time", note.getTime());
			sqlDB.update(TABLE_NAME, cv, SAME_PLACE, placeArgs(note));
			sqlDB.close();
		}
	}

	/**
	 * Removes a note the server says was removed elsewhere; nothing is logged for sync.
	 */
	public void removeServerNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			sqlDB.delete(TABLE_NAME, SAME_PLACE, placeArgs(note));
			sqlDB.close();
		}
	}

	/**
	 * Gives a citation note the citation's title, if the citation is among the saved or recent
	 * Medline items.
	 */
	public void updateNoteTitleForCitation(int pmid, int dbId)
	{
		MedlineDB mdb = MedlineDB.getDB(context);
		MedlineDBSavable cit = mdb.getSavable(MedlineDB.SavableType.citation, pmid + "", true);
		if (cit == null)
			cit = mdb.getSavable(MedlineDB.SavableType.citation, pmid + "", false);
		if (cit != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			if (sqlDB != null)
			{
				ContentValues cv = new ContentValues();
				cv.put("title", cit.getDisplayString());
				sqlDB.update(TABLE_NAME, cv, "id=?", new String[]{dbId + ""});
				sqlDB.close();
			}
		}
	}
}
