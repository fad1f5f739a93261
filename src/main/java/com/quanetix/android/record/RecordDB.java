package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.TagTable;
import com.quanetix.android.sync.SyncFavorites;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Provides a database for recent and favorite records.
 */
public abstract class RecordDB 
{
	public static final int MAX_RECENTS_TO_KEEP = 20;
	
	protected Context context;
	private boolean useTagTable = false;
	private TagTable tagTable = null;
	
	
	
	public RecordDB(Context context, boolean useTagTable)
	{
		this.context = context;
		this.useTagTable = useTagTable;
	}
	
	/**
	 * Rm all recs
	 */
	public void removeAll()
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		sqlDB.delete(getTableName(), null, null);
		sqlDB.close();
	}
	
	/**
	 * Keep the newest 20 entries.
	 */
	public void rotateHistory()
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		// Keeps the rows whose time is among the newest 20. Rows sharing a time value with a kept
		// row also survive, so the count can exceed 20.
		String mostRecent = "SELECT time FROM " + getTableName() + " ORDER BY time DESC limit " + MAX_RECENTS_TO_KEEP; 
		sqlDB.delete(getTableName(), "time NOT IN (" + mostRecent + ")", null);
		sqlDB.close();
	}
	
	/**
	 * rm the input rec from the db
	 * @param entry
	 */
	public void removeRecord(Record entry)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		RecordUrl ru = new RecordUrl(entry.getUrl());
		
		int id = ru.getCode();
		int toc = ru.getToc();
		String section = ru.getSection();
		
		// The page value is passed as a bound argument, while code and toc are ints concatenated
		// directly into the clause.
		sqlDB.delete(getTableName(), "code="+ id + " AND toc=" + toc + " AND page=?", new String[]{String.valueOf(section)});
		
		sqlDB.close();
	}
	
	/**
	 * rm recs for record with the input code
	 * @param code
	 */
	public void removeRecord(int code)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		sqlDB.delete(getTableName(), "code=" + code, null);
		
		sqlDB.close();
	}
	
	/**
	 * Open the database.  If one didn't exist, create one.
	 * @return - null if the database couldn't be opened for some reason
	 */
	private SQLiteDatabase openOrCreateDB()
	{
		SQLiteDatabase sqlDB = null;
		
		//open the db for writing
		try{sqlDB = context.openOrCreateDatabase(getDBName(), Context.MODE_PRIVATE, null);}
		catch (Exception e){}
		
		if (sqlDB != null)
		{
			try
			{
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + "(time LONG, code INTEGER, toc INTEGER, page STRING, title TEXT NOT NULL, headingName TEXT NOT NULL, catName TEXT NOT NULL, dictionaryMode TEXT NOT NULL);");
				
				// The tag table is created on first open and kept afterwards, so the tag methods
				// see null until a database has been opened with tagging enabled.
				if (useTagTable && tagTable == null)
					tagTable = new TagTable(sqlDB);
			}
			
			catch(Exception e){Log.i("ub", e.toString());}
		}

		return sqlDB;
	}
	
	
	/**
	 * Add input rec to db.
	 * @param rec
	 */
	public void addRecord(Record rec)
	{
		if (rec != null && rec.successfullyLoaded())
		{
			// Categories may name one locked record by id. That record is never saved. A value
			// that is not numeric throws NumberFormatException.
			String lockedCode = ContentCategory.getProperty(context, rec.getCatCode(), "onelocked");
			
			if (lockedCode != null)
			{
				int realLockedCode = Integer.parseInt(lockedCode);
				
				//don't add the locked record to the db
				if (rec.getId() == realLockedCode) return;
			}
			
			Category cat = rec.getCategory(context);
			String s = (cat == null? "": cat.getName());
			
			addRecord(rec, rec.getTitle(context), s);
		}
	}
	
	/**
	 * Add input rec to db.
	 * @param rec
	 */
	public void addRecord(Record rec, String title, String catname)
	{
		if (rec != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			if (sqlDB != null)
			{
				RecordUrl ru = new RecordUrl(rec.getUrl());
				
				int id = ru.getCode();
				int toc = ru.getToc();
				String section = ru.getSection();
	
				ContentValues entryValues = new ContentValues();
				
				entryValues.put("time", rec.getTime());
				entryValues.put("code", id);
				entryValues.put("toc", toc);
				entryValues.put("page", section);
				entryValues.put("title", title);
				entryValues.put("headingName", "");
				entryValues.put("catName", catname);
				
				// Always stored as false. The column is NOT NULL, so the value must be supplied.
				entryValues.put("dictionaryMode", false);
				
				// No uniqueness check is made, so adding the same record twice creates duplicate
				// rows. Callers use containsRecId or updateRecordTime to avoid this.
				sqlDB.insert(getTableName(), null, entryValues);
				sqlDB.close();
			}
		}
	}
	
	/**
	 * Update the time in the input rec to newTime.
	 * @param rec
	 * @param newTime
	 */
	public void updateRecordTime(Record rec, long newTime)
	{
		if (rec != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			if (sqlDB != null)
			{
				RecordUrl ru = new RecordUrl(rec.getUrl());
				
				int id = ru.getCode();
				int toc = ru.getToc();
				String section = ru.getSection();
	
				ContentValues entryValues = new ContentValues();
				entryValues.put("time", newTime);
				sqlDB.update(getTableName(), entryValues,  "code="+ id + " and toc=" + toc + " and page=?", new String[]{String.valueOf(section)});
				sqlDB.close();
			}
		}
	}
	
	/**
	 * Check if the recId is already in the db.
	 * @param recId
	 * @return - true if it is
	 */
	public boolean containsRecId(int recId)
	{
		boolean result = false;
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		if (sqlDB != null)
		{
			Cursor c = null;
			
			try
			{
				// Only whether any row exists matters. The ordering has no effect on the result.
				c = sqlDB.query(getTableName(), new String[]{"code"}, "code=" + recId, null, null, null, "time DESC");
				
				if (c != null)
				{
					c.moveToFirst();
					if (c.getCount() > 0) result = true;
				}
			}
			
			catch (SQLException e){Log.e("ub", "Exception on query" + e.toString());}
			
			finally
			{
				if (c != null)
					c.close();
				
				sqlDB.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Get entries from this db, optionally filtered by a tag, in time order with newest first.
	 * @param context
	 * @param filterTag
	 * @return
	 */
	public ArrayList<Record> getAllRecords(Context context, String filterTag)
	{
		ArrayList<Record> entries = new ArrayList<Record>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		if (sqlDB != null)
		{	
			try
			{
				Cursor c = null;
				
				if (filterTag != null)
				{
					ArrayList<String> contentTypes = new ArrayList<String>();
					// Tag lookups are restricted to the "FTD" content type.
					contentTypes.add("FTD");
					ArrayList<String> recStrings = getRecsForTag(filterTag, contentTypes);
					
					String placeHolders = null;
					
					// If the placeholder list cannot be built, for example when there are no
					// records for the tag, the cursor stays null and an empty list is returned.
					try{placeHolders = MedlineDB.makePlaceholders(recStrings.size());}
					catch(RuntimeException e){}
					
					if (placeHolders != null)
					{
						String[] recStrArr = new String[recStrings.size()];
						recStrings.toArray(recStrArr);
						String queryStr = "SELECT * FROM " + getTableName() + " WHERE code IN (" + placeHolders + ") ORDER BY time DESC";
						c = sqlDB.rawQuery(queryStr, recStrArr);
					}
				}
				
				else c = sqlDB.query(getTableName(), new String[] {"time", "code", "toc", "page", "title", "headingName", "catName", "dictionaryMode" }, null, null, null, null, "time DESC");
				
				if (c != null)
				{
					while (c.moveToNext())
					{
						Record rec = getDBCursorEntry(context, c);
						if (rec != null) entries.add(rec);
					}
					
					c.close();
				}
			}
			
			catch(SQLException e){Log.e("ub", "Exception on query" + e.toString());}
			sqlDB.close();
		}
		
		return entries;
	}
	
	
	/**
	 * Get entries from this db from time time forward, in time order with newest first.
	 * 
	 * @param context
	 * @param time
	 * @return
	 */
	public Vector<Record> getRecordsByDate(Context context, long time)
	{
		Vector<Record> entries = new Vector<Record>();
		SQLiteDatabase sqlDB = openOrCreateDB();
	
		if (sqlDB != null)
		{	
			try
			{
				Cursor c;
				// The cutoff is inclusive, so entries stamped exactly at the given time are
				// returned.
				c = sqlDB.query(getTableName(), new String[] {"time", "code", "toc", "page", "title", "headingName", "catName", "dictionaryMode" }, "time >= ?", new  String[]{time+"" }, null, null, "time DESC");
					
				while (c.moveToNext())
				{
					Record rec = getDBCursorEntry(context,c);
					if (rec != null) entries.add(rec);
				}
				
				c.close();
			}
			catch(SQLException e){Log.e("ub", "Exception on query" + e.toString());}
			sqlDB.close();
		}
	
		return entries;
	}
	
	
	/**
	 * Find and return the number of entries in this db.
	 * @return
	 */
	public int size()
	{
		int size = 0;
		SQLiteDatabase sqlDB;
		
		try
		{
			sqlDB = openOrCreateDB();
					
			if (sqlDB != null)
			{
				String args[] = new String[]{};
			    Cursor c = sqlDB.rawQuery("SELECT count(*) as size from " + getTableName(), args);
				
				if (c.getCount() == 1)
				{
					c.moveToFirst();
					size = c.getInt(c.getColumnIndex("size"));
				}
				
				c.close();
				sqlDB.close();
			}
		}
		
		catch (SQLiteException sqle)
		{
			Log.i("ub", sqle.getMessage());
		}
		
		return size;
	}
	
	
	/**
	 * Get a record from the input cursor.
	 * @param c
	 * @return
	 */
	private static Record getDBCursorEntry(Context context, Cursor c)
	{
		int code = c.getInt(c.getColumnIndex("code"));
		int toc = c.getInt(c.getColumnIndex("toc"));
			
		//get a toc page number
		String section = null;
		// The page column may have been stored as text or as an integer. Text is tried first, then
		// the integer form, then a default of "0".
		try {section = c.getString(c.getColumnIndexOrThrow("page"));} catch (Exception e){};
		
		String anchor = null;
		// Reads an optional "a" column that is absent from the created table. Its failure is
		// ignored.
		try {anchor = c.getString(c.getColumnIndexOrThrow("a"));} catch (Exception e){};
		
		if(anchor!=null)
			System.out.println("anchor: " + anchor);
		
		if (section == null)
		{
			section = "0";
			
			try {section = c.getInt(c.getColumnIndexOrThrow("page")) + "";} catch (Exception e) {}
		}

		String catName = c.getString(c.getColumnIndex("catName"));
		String title = c.getString(c.getColumnIndex("title"));
		long time = c.getLong(c.getColumnIndex("time"));
		
		//create a record for the return
		ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(context, catName);
		// Rows whose category no longer exists yield null and are dropped by the callers.
		Record rec = cat == null? null: Record.createRecord(Record.getRecordType(context, code, toc), new RecordUrl(code, toc, section), cat, title, time);
		
		return rec;
	}
	
	
	
	
	public abstract String getTableName();
	public abstract String getDBName();
	
	
	/**
	 * Get the params that are used to tag records.
	 * 
	 * @param rec
	 * @param mdbs
	 * @return
	 */
	public static String[] getRecParamsForTagTable(Record rec, MedlineDBSavable mdbs)
	{
		String[] recParams;
		
		// Element 0 is the content type and element 2 is the id. The tag methods index these
		// positions directly, so an empty array from this method makes them throw.
		if (rec != null) recParams = new String[]{SyncFavorites.getContentTypeString(rec, null), rec.getCatCode() + "", rec.id + ""};
		
		else if (mdbs != null)
		{
			// Searches are keyed by display string and other savables by key string, both under
			// the fixed category code "364".
			recParams = new String[]{SyncFavorites.getContentTypeString(null, mdbs), "364", mdbs.getSavableType() == MedlineDB.SavableType.search? mdbs.getDisplayString() + "": mdbs.getKeyString() + ""};
		}
		
		else recParams = new String[]{};
		
		return recParams;
	}
	
	
	
	/**
	 * This is for adding a savable to tags in the tag table
	 * @param recParams
	 * @param tags
	 * @return - true if it was successful
	 */
	public boolean addTagsToDB(String[] recParams, ArrayList<String> tags)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		// The database opened here is handed to the tag table and not closed by this method.
		return tagTable != null? tagTable.addTagsToDB(sqlDB,  recParams[0], recParams[2], tags): false;
	}
	
	
	public void removeRecFromSpecificTags(String[] recParams, ArrayList<String> tags)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (tagTable != null)
			tagTable.removeRecFromSpecificTags(sqlDB,  recParams[0], recParams[2], tags);
	}
	
	
	
	/**
	 * Get data about recs that have the input tag
	 * @param tagName
	 * @param contentTypes - the type of record needed
	 * @return
	 */
	public ArrayList<String> getRecsForTag(String tagName, ArrayList<String> contentTypes)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		return tagTable != null? tagTable.getRecsForTag(sqlDB, tagName, contentTypes): new ArrayList<String>();
	}
	
	
	/**
	 * Return a list of true/false values, each corresponding to one tag in the master list, indicating whether the record is in the tag.
	 * 
	 * @param recParams
	 * @param allTags
	 * @return
	 */
	public ArrayList<Boolean> getTagsForSavable(String[] recParams, ArrayList<String> allTags)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		return tagTable != null? tagTable.getTagsForSavable(sqlDB, recParams[0], recParams[2], allTags): new ArrayList<Boolean>();
	}
	
	
	/**
	 * See if the record is in any tags.
	 * 
	 * @param recParams - created by getRecParamsForTagTable
	 * @return
	 */
	public boolean getIsTagged(String[] recParams)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		// Unlike the other tag methods, this does not check for a missing tag table and throws
		// when tagging is off.
		return tagTable.getIsTagged(sqlDB,  recParams[0], recParams[2]);
	}
	
	
	/**
	 * Get all tags.
	 * @return
	 */
	public ArrayList<String> getAllTags()
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		return tagTable.getAllTags(sqlDB);
	}

	
	/**
	 * Remove the record represented by the params from all tags.
	 * @param recParams
	 * @return - true if successful
	 */
	public boolean removeRecFromAllTags(String[] recParams)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		return tagTable != null && recParams != null? tagTable.removeRecFromAllTags(sqlDB, recParams[0], recParams[2]): false;
	}
}
