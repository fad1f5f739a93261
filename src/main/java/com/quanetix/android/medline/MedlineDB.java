package com.quanetix.android.medline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.sync.SyncFavorites;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MedlineDB
{
	/**
	 * This cached instance is not synchronized, so concurrent first calls can construct it twice.
	 */
	private static MedlineDB instance = null;
	private static final String DB_NAME = "medline.db";
	private static final int MAX_RECENT = 100;
	private static enum FieldName { key_string, type, params, date, form_page };
	private Context context;
	private File dbFile = null;
	private FavoritesDeletedDB unFav;

	public static enum TableName { recent, favorites, tags };
	public static enum SavableType { search, citation };

	/**
	 * Constructor
	 */
	private MedlineDB(Context context, String dataDir)
	{
		boolean succeeded = true;

		this.context = context;
		File path = new File(dataDir);
		// If mkdirs fails, dbFile stays null, every getSQLDB call returns null, and all operations
		// silently do nothing.
		if(!path.exists())	succeeded = path.mkdirs();
		if(succeeded)
		{
			// dataDir is joined to the file name without a separator, so it must already end with
			// one.
			dbFile = new File(dataDir + DB_NAME);
			SQLiteDatabase sqlDB = null;
			sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile,  null);
			String searchColumns = " (" + FieldName.key_string.name() + " STRING PRIMARY KEY, " +
				FieldName.type.name() + " STRING, " +
				FieldName.params.name() + " STRING, " +
				FieldName.date.name() + " STRING, " +
				FieldName.form_page.name() + " INTEGER);";
			sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + TableName.favorites.name() + searchColumns);
			sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + TableName.recent.name() + searchColumns);
			sqlDB.close();
			
			this.unFav = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		}
	}

	/**
	 * Returns an instance of MedlineDB class.
	 * 
	 * @param context
	 * @return
	 */
	public static MedlineDB getDB(Context context)
	{
		String dataDir = UBActivity.getDataDir(context);
		File dbFile = new File(dataDir + DB_NAME);
		// Deleting the database file outside this class forces a new instance on the next call,
		// and the constructor then recreates the tables.
		if(!dbFile.exists())	instance = null;
		if(instance == null)	instance = new MedlineDB(context, dataDir);
		return instance;
	}

	private SQLiteDatabase getSQLDB()
	{
		SQLiteDatabase database = null;
		if(dbFile != null)
		{
			try
			{
				// A new connection is opened on every call, and each caller must close it.
				database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			}
			catch(SQLiteException se)
			{
				Log.e("ub", "MedlineDB.getSQLDB, " + se);
			}
		}
		return database;
	}

	private Cursor query(SQLiteDatabase sqlDB, String tableName, String[] cols, String where, String[] whereArgs)
	{
		try
		{
			return sqlDB.query(tableName, cols, where, whereArgs, null, null, null);
		}
		catch(NullPointerException npe)
		{
			// A null sqlDB or tableName is logged and turned into a null cursor instead of being
			// thrown.
			Log.e("ub", "MedlineDB query " + npe.toString());
		}
		catch(SQLiteException se)
		{
			Log.i("ub", "MedlineDB query " + se.toString());
		}
		return null;
	}

	private Cursor queryByKeyString(SQLiteDatabase sqlDB, String tableName, SavableType type, String keyString)
	{
		// A search is looked up by the params column and a citation by key_string; saveSavable,
		// updateSavableDate and deleteSavable must use the same column choice, or rows are written
		// under one key and searched under another.
		Cursor c = query(
							sqlDB,
							tableName,
							new String[]{ "*" },
							(type == SavableType.search
								? FieldName.params.name()
								: FieldName.key_string.name()) + "=?",
							new String[]{ keyString }
						);
		// query returns null when the query fails, and this call would then throw
		// NullPointerException; callers that test the result for null only reach that test after a
		// successful query.
		c.moveToFirst();
		return c;
	}

	/**
	 * Saves a MedlineDBSavable object (favorite or Recent).
	 * 
	 * @param savable
	 * @param favorite
	 */
	public void saveSavable(MedlineDBSavable savable, boolean favorite)
	{
		saveSavable(savable, favorite, null, true);
	}

	/**
	 * Saves a MedlineDBSavable object (favorite or Recent).
	 * 
	 * @param savable MedlineDBSavable object to save.
	 * @param favorite true if favorite, false if Recent.
	 * @param date date of save, or null for the current time.
	 * @param sync true if changes should propagate to sync server.
	 */
	public void saveSavable(MedlineDBSavable savable, boolean favorite, String date, boolean sync)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if(sqlDB != null)
		{
			Cursor c = null;
			try
			{
				int i  = savable.getSavableType().ordinal();
				String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
				boolean isRecentSearch = (!favorite);
				if(isRecentSearch)		// drop the oldest Recent entry once the table is full
				{
					c = query(sqlDB, tableName, new String[]{ FieldName.date.name() }, null, null);
					if(c != null)
					{
						c.moveToFirst();
						int n = c.getCount();
						if(n >= MAX_RECENT)
						{
							// Starting from Long.MAX_VALUE guarantees that the first parsed date
							// becomes the minimum.
							long lowestDate = Long.MAX_VALUE;
							for(int ii=0; ii<n; ii++)
							{
								String d = c.getString(0);
								// Date values are stored as text holding epoch milliseconds; a row
								// whose date is not a number throws NumberFormatException here,
								// and the outer method does not catch it, so the save aborts
								// before anything is inserted.
								long dateLong = Long.parseLong(d);
								if(dateLong < lowestDate)		lowestDate = dateLong;
								c.moveToNext();
							}
							// Every row sharing the lowest date is deleted, so ties can remove
							// more than one entry. Only one pass runs per save, which means a
							// table already above MAX_RECENT shrinks by one step at a time rather
							// than down to the limit.
							sqlDB.delete(tableName, FieldName.date.name() + "='" + lowestDate + "'", null);
						}
						c.close();
					}
				}
				String keyString = savable.getKeyString();
				if(keyString != null && keyString.length() != 0)
				{
					String savableType = savable.getSavableType().name();
					String params = savable.getParamsString();
					// A null date means "now" in epoch milliseconds, written as a decimal string
					// such as "1700000000000"; the sorting and cutoff code depends on this numeric
					// text.
					String dateValue = (date == null ? "" + System.currentTimeMillis() : date);
					int formPage = savable.getFormPage();

					ContentValues values = new ContentValues();
					// For searches the display string goes into key_string and the params are
					// matched by keyString, so a search row is found by its params column while
					// key_string holds its title.
					values.put(FieldName.key_string.name(), (savable.getSavableType() == SavableType.search ? savable.getDisplayString() : keyString));
					values.put(FieldName.type.name(), savableType);
					values.put(FieldName.params.name(), params);
					values.put(FieldName.date.name(), dateValue);
					values.put(FieldName.form_page.name(), Integer.valueOf(formPage));

					boolean hasIt = false;
					c = queryByKeyString(sqlDB, tableName, savable.getSavableType(), keyString);
					// An existing row is updated in place and a new one inserted otherwise, so
					// each key has at most one row and re-saving only refreshes the stored fields
					// and date. A search whose title another search's row holds replaces that row,
					// as saveSearch does.
					if(c != null)	hasIt = (c.getCount() > 0);
					
					if(hasIt)
					{
						sqlDB.update(
									tableName,
									values,
									(savable.getSavableType() == SavableType.search
										? FieldName.params.name()
										: FieldName.key_string.name()) + "=?",
									new String[]{ keyString }
								);
					}
					else
					{
						sqlDB.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
					if(sync)
					{
						// Sync runs after every successful favorite or Recent write unless the
						// caller turns it off, for example while applying data that came from the
						// server.
						SyncFavorites.getSyncFavorites(this.context).sync(null, false);
					}
				}
			}
			finally
			{
				if(c != null)	c.close();
				if(sqlDB != null)	sqlDB.close();
			}
		}
	}

	/**
	 * Saves a search to the favorites table, keyed by its display title.
	 * 
	 * @param searchData
	 */
	public void saveSearch(SearchData searchData)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if(sqlDB != null)
		{
			Cursor c = null;
			try
			{
				String tableName = TableName.favorites.name();
				String savableType = searchData.getSavableType().name();
				String title = searchData.getDisplayString();
				String params = searchData.getKeyString();
				String date = "" + System.currentTimeMillis();
				int formPage = searchData.getFormPage();

				ContentValues values = new ContentValues();
				// Saved searches are keyed by display title here, whereas saveSavable keys them by
				// params; two searches sharing a title overwrite each other.
				values.put(FieldName.key_string.name(), title);
				values.put(FieldName.type.name(), savableType);
				values.put(FieldName.params.name(), params);
				values.put(FieldName.date.name(), date);
				values.put(FieldName.form_page.name(), Integer.valueOf(formPage));

				boolean hasIt = false;
				c = query(
							sqlDB,
							tableName,
							new String[]{ "*" },
							FieldName.key_string.name() + "=?",
							new String[]{ title }
						);
				// moveToFirst is called before the null check, so a failed query throws here
				// instead of being skipped.
				c.moveToFirst();
				if(c != null)	hasIt = (c.getCount() > 0);
				
				if(hasIt)
					sqlDB.update(
								tableName,
								values,
								FieldName.key_string.name() + "=?",
								new String[]{ title }
							);
				else
					sqlDB.insert(tableName, null, values);
			}
			finally
			{
				if(c != null)	c.close();
				if(sqlDB != null)	sqlDB.close();
			}
		}
	}

	/**
	 * Updates the date field of the specified object with newdate.
	 * 
	 * @param savable
	 * @param favorite
	 * @param newDate
	 */
	public void updateSavableDate(MedlineDBSavable savable, boolean favorite, long newDate)
	{
		if(savable != null)
		{
			String keyString = savable.getKeyString();
			if(keyString != null && keyString.length() != 0)
			{
				SQLiteDatabase sqlDB = getSQLDB();
				if(sqlDB != null)
				{
					ContentValues values = new ContentValues();
					values.put(FieldName.date.name(), "" + newDate);
					boolean hasIt = false;
					String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
					Cursor c = queryByKeyString(sqlDB, tableName, savable.getSavableType(), keyString);
					if(c != null)
					{
						c.moveToFirst();
						hasIt = (c.getCount() > 0);
					}
					if(hasIt)
					{
						sqlDB.update(
									tableName,
									values,
									(savable.getSavableType() == SavableType.search ? FieldName.params.name() : FieldName.key_string.name()) + "=?",
									new String[]{ keyString }
								);
					}
					if(c != null)	c.close();
					sqlDB.close();
				}
			}
		}
	}

	/**
	 * Gets a MedlineDBSavable object with the specified type and keyString.
	 * Reads the data from the DB.
	 * 
	 * @param type
	 * @param keyString
	 * @param favorite true if the savable is a favorite, false if Recent.
	 * @return MedlineDBSavable object, or null.
	 */
	public MedlineDBSavable getSavable(SavableType type, String keyString, boolean favorite)
	{
		MedlineDBSavable s = null;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null;
		if(sqlDB != null && keyString != null)
		{
			try
			{
				if(keyString.length() > 0)
				{
					int i = type.ordinal();
					String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
					c = queryByKeyString(sqlDB, tableName, type, keyString);
					if(c.getCount() > 0)
					{
						String keyStringCol = c.getString(c.getColumnIndexOrThrow(FieldName.key_string.name()));
						String params = c.getString(c.getColumnIndexOrThrow(FieldName.params.name()));
						String date = c.getString(c.getColumnIndexOrThrow(FieldName.date.name()));
						String formPage = c.getString(c.getColumnIndexOrThrow(FieldName.form_page.name()));
						long dateLong = Long.parseLong(date);
						switch(type)
						{
							case citation:	s = new Citation(params, dateLong);												break;
							case search:	s = new SearchData(params, dateLong, Integer.parseInt(formPage));
											((SearchData)s).setTitle(keyStringCol);											break;
						}
					}
				}
			}
			catch(NumberFormatException nfe) {	nfe.printStackTrace();	}
			catch(ParseException pe) {	pe.printStackTrace();	}
			catch(IllegalArgumentException iae) { iae.printStackTrace(); }
			finally
			{
				if(c != null)	c.close();
				if(sqlDB != null)	sqlDB.close();		
			}
		}
		else if(sqlDB != null)	sqlDB.close();
		return s;
	}

	/**
	 * Gets an ArrayList of MedlineDBSavable objects from the DB.
	 * 
	 * @param list ArrayList of MedlineDBSavable objects.
	 * @param favorite boolean; true if getting favorites, false if getting Recent.
	 * @param filterType a FilterType enum which we use as the filter in filtering the results; can be null to skip the filtering
	 * @param filterTag a tag for filtering the results (for tags filtering, use this instead of filterType)
	 */
	public void getSavables(ArrayList<MedlineDBSavable> list, boolean favorite, FavoritesFilterListAdapter.FilterType filterType, String filterTag)
	{
		getSavables(list, favorite, null, filterType, filterTag);
	}
	
	/**
	 * Gets an ArrayList of MedlineDBSavable objects from the DB.
	 * 
	 * @param list ArrayList of MedlineDBSavable objects.
	 * @param favorite boolean; true if getting favorites, false if getting Recent.
	 * @param sortComparator the sort order for the sorting step
	 * @param filterType a FilterType enum which we use as the filter in filtering the results; can be null to skip the filtering
	 * @param filterTag a tag for filtering the results (for tags filtering, use this instead of filterType)
	 */
	public void getSavables(ArrayList<MedlineDBSavable> list, boolean favorite, Comparator<MedlineDBSavable> sortComparator,
			FavoritesFilterListAdapter.FilterType filterType, String filterTag)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if(sqlDB != null)
		{
			Cursor c = null;
			try
			{
				String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
				
				if(filterTag != null)		// filter results by tag
				{
					FavoritesDB favDB = new FavoritesDB(this.context);
					ArrayList<String> medlineContentTypes = SyncFavorites.getMedlContentTypes();
					ArrayList<String> keyStrings = favDB.getRecsForTag(filterTag, medlineContentTypes);		// get keyStrings for matching records
					String placeHolders = null;
					try
					{
						// An empty tag list makes makePlaceholders throw, and the exception is
						// swallowed so that c stays null and nothing is added to the list.
						placeHolders = makePlaceholders(keyStrings.size());
					}
					catch(RuntimeException re) { }
					if(placeHolders != null)
					{
						String[] keyStrArr1 = new String[keyStrings.size()];
						keyStrArr1 = keyStrings.toArray(keyStrArr1);
						String queryStr =
								"SELECT * FROM " + tableName + " WHERE " + FieldName.key_string.name() + " IN (" + placeHolders + ")";
						// Each key string is bound to one "?" so that key text is never spliced
						// into the SQL.
						c = sqlDB.rawQuery(queryStr, keyStrArr1);
					}
				}
				else if(filterType != null)		// filter results by type (citations or searches)
				{
					String where = null;
					switch(filterType)
					{
						case citations_only:	where = FieldName.type.name() + "='" + SavableType.citation.name() + "'";	break;
						case searches_only:		where = FieldName.type.name() + "='" + SavableType.search.name() + "'";		break;
						default:			break;
					}
					// A filter type other than the two handled ones leaves where as null, which
					// produces the literal text "WHERE null".
					String queryStr = "SELECT * FROM " + tableName + " WHERE " + where;
					c = sqlDB.rawQuery(queryStr, null);
				}
				else	// no filtering
				{
					c = query(sqlDB, tableName, new String[]{ "*" }, null, null);	//get all
				}
				if(c != null)
				{
					c.moveToFirst();
					int n = c.getCount();
					for(int i=0; i<n; i++)
					{
						String keyStringCol = c.getString(c.getColumnIndexOrThrow(FieldName.key_string.name()));
						// valueOf throws IllegalArgumentException on an unknown type string; the
						// catch below ends the whole load, leaving the list partly filled.
						SavableType type = SavableType.valueOf(c.getString(c.getColumnIndexOrThrow(FieldName.type.name())));
						String params = c.getString(c.getColumnIndexOrThrow(FieldName.params.name()));
						String date = c.getString(c.getColumnIndexOrThrow(FieldName.date.name()));
						String formPage = c.getString(c.getColumnIndexOrThrow(FieldName.form_page.name()));
						MedlineDBSavable s = null;
						long dateLong = Long.parseLong(date);
						switch(type)
						{
							case citation:	s = new Citation(params, dateLong);											break;
							case search:	s = new SearchData(params, dateLong, Integer.parseInt(formPage));
											((SearchData)s).setTitle(keyStringCol);										break;
						}
						if(s != null)	list.add(s);
						c.moveToNext();
					}
					
					// Now sort the data;
					// We default to sorting by date (newest first) if sortComparator is null.
					// Otherwise we sort using the supplied comparator.
					Collections.sort(list, (sortComparator == null ? new Comparator<MedlineDBSavable>() {
	
						@Override
						public int compare(MedlineDBSavable sd1, MedlineDBSavable sd2)
						{
							int i = 0;
							try
							{
								long d1 = sd1.getSaveDate();
								long d2 = sd2.getSaveDate();
								i = Long.compare(d2, d1);
							}
							catch(NumberFormatException nfe) { }
							return i;
						}
					} : sortComparator));
					
				}
			}
			catch(NumberFormatException nfe) {	nfe.printStackTrace();	}
			catch(ParseException pe) {	pe.printStackTrace();	}
			catch(IllegalArgumentException iae) { iae.printStackTrace(); }
			finally
			{
				if(c != null)	c.close();
				if(sqlDB != null)	sqlDB.close();
			}
		}
	}

	/**
	 * Chop off beyond the 20 (or so) most recent entries in the Recent table.
	 */
	public void rotateHistory()
	{
		String tableName = TableName.recent.name();
		// There is no null check here, so a database that fails to open causes a
		// NullPointerException.
		SQLiteDatabase sqlDB = getSQLDB();
		// The 20 largest date strings are kept; DESC on text orders epoch-millisecond strings
		// correctly only while they all have the same digit count.
		String mostRecent = "SELECT " + FieldName.date.name() + " FROM " + tableName +
							" ORDER BY " + FieldName.date.name() + " DESC limit 20";
		sqlDB.delete(tableName, FieldName.date.name() + " NOT IN (" + mostRecent + ")", null);
		sqlDB.close();
	}
	
	/**
	 * Create a string consisting of len placeholders separated by commas.
	 * Used for building the IN clause of the tag-filtered query in getSavables.
	 * @param len	The number of question marks to add. len=1 gives: "?" len=2 gives: "?,?" etc.
	 * @return
	 */
	public static String makePlaceholders(int len)
	{
	    // len must be at least 1, since "IN ()" is not valid SQL. With len=3 the result is
	    // "?,?,?", exactly 2*3-1 = 5 characters.
	    if(len < 1)		throw new RuntimeException("No placeholders");
	    else
	    {
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for(int i=1; i<len; i++)	sb.append(",?");
	        return sb.toString();
	    }
	}
	
	/**
	 * Gets saved records from the DB that were saved at or after the given date.
	 * 
	 * @param list
	 * @param favorite
	 * @param date
	 */
	public void getSavablesByDate(ArrayList<MedlineDBSavable> list, boolean favorite, long date)
	{
		Date cutoff = new Date(date);
		// The full table is loaded and then filtered in memory; any entries already in the list
		// are filtered as well.
		getSavables(list, favorite, null, null);
		for(int i=0; i<list.size(); i++)
		{
			MedlineDBSavable m = list.get(i);
			Date d = new Date(m.getSaveDate());
			// Entries saved exactly at the cutoff are kept, because only dates strictly before it
			// are removed.
			if(cutoff.after(d))
			{
				list.remove(i);
				// Stepping back one position after a removal stops the following element from
				// being skipped.
				i--;
			}
		}
	}

	/**
	 * Deletes the specified savable from the DB.
	 * 
	 * @param type
	 * @param keyString
	 * @param favorite
	 */
	public void deleteSavable(SavableType type, String keyString, boolean favorite)
	{
		deleteSavable(null, type, keyString, favorite, true);
	}
	
	/**
	 * Deletes the specified savable from the DB.
	 * 
	 * @param mdbs the MDBSavable marked for deletion (can be null); this is needed if we want to add the item to the sync-deleted list
	 * @param type
	 * @param keyString
	 * @param favorite
	 * @param sync true if changes should propagate to sync server.
	 */
	public void deleteSavable(MedlineDBSavable mdbs, SavableType type, String keyString, boolean favorite, boolean sync)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if(keyString != null && keyString.length() != 0)
		{
			try
			{
				if(sqlDB != null)
				{
					int i = type.ordinal();
					String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
					if(mdbs == null)		// we need to get the MDBSavable for the sync list
					{
						// The row is read before it is deleted so the deleted-favorites record
						// holds its data; getSavable opens and closes its own connection while
						// this one stays open.
						mdbs = getSavable(type, keyString, favorite);
					}
					sqlDB.delete(
								tableName,
								(type == SavableType.search
									? FieldName.params.name()
									: FieldName.key_string.name()) + "=?",
								new String[]{ keyString }
							);
					// mdbs may still be null if the row was missing or could not be parsed, and
					// addRecord then receives null.
					if(sync)		{ this.unFav.addRecord(mdbs); }
				}
			}
			finally
			{
				if(sqlDB != null)	sqlDB.close();
			}
		}
		else if(sqlDB != null)	sqlDB.close();
	}
	

	/**
	 * Deletes all records from the "recent" table in the database.
	 */
	public void deleteAllRecents()
	{
		SQLiteDatabase sqlDB = getSQLDB();
		try
		{
			if(sqlDB != null)
			{
				String tableName = TableName.recent.name();
				sqlDB.delete(
							tableName,
							null,
							null
						);
			}
		}
		finally
		{
			if(sqlDB != null)	sqlDB.close();
		}
	}
	
	/**
	 * Tells you if the DB has the specified savable.
	 * 
	 * @param keyString
	 * @param type
	 * @param favorite
	 * @return
	 */
	public boolean hasSavable(String keyString, SavableType type, boolean favorite)
	{
		boolean result = false;
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null;
		if(keyString != null && keyString.length() != 0)
		{
			if(sqlDB != null)
			{
				try
				{
					String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
					c = queryByKeyString(sqlDB, tableName, type, keyString);
					int count = c.getCount();
					result = (count > 0);
				}
				finally
				{
					if(c != null) c.close();
					if(sqlDB != null)	sqlDB.close();
				}
			}
		}
		else if(sqlDB != null)	sqlDB.close();
		return result;
	}
	
	/**
	 * Returns the number of MedlineDBSavables in the DB - favorites or Recent.
	 * 
	 * @param favorite
	 * @return
	 */
	public int getNumSavables(boolean favorite)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		Cursor c = null;
		if(sqlDB != null)
		{
			try
			{
				String tableName = (favorite ? TableName.favorites.name() : TableName.recent.name());
				c = query(sqlDB, tableName, new String[]{ "*" }, null, null);
				if(c != null)
				{
					c.moveToFirst();
					int count = c.getCount();
					return count;
				}
			}
			finally
			{
				if(c != null)	c.close();
				if(sqlDB != null)	sqlDB.close();
			}
		}
		return 0;
	}

	/**
	 * Clears the cached instance so the next getDB call creates a new one.
	 */
	public static void resetInstance()
	{
		instance = null;
	}
}
