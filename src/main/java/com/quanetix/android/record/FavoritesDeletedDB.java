/*
 * Keeps tombstones for removed favorites in UNFAVORITED_TABLE of the same favorites.db file. Each
 * addRecord overload stamps the item with the current time and takes its sync id from
 * SyncFavorites.createTumbler. It then inserts an id/time row and triggers a favorites sync. One
 * shared instance is created from the first context passed in.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncFavorites;

public class FavoritesDeletedDB extends DeletedDB
{
	private static final String DBNAME     = "favorites.db";
	private static final String TABLE_NAME = "UNFAVORITED_TABLE";
	private static FavoritesDeletedDB instance = null;
	protected Context context;

    private FavoritesDeletedDB(Context context)
    {
        super(context);
        this.context = context;
    }

    public static FavoritesDeletedDB getFavoritesDeletedDB(Context context)
    {
        if (instance == null)
            instance = new FavoritesDeletedDB(context);
        // Later calls ignore their context argument and keep the first one.
        return instance;
    }

    public String getDBName()
    {
        return DBNAME;
    }

    @Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

    public void addRecord(Record rec)
    {
    	if (rec != null)
    	{
	        rec.setTime(System.currentTimeMillis());
	        String id = SyncFavorites.getSyncFavorites(context).createTumbler(rec);
			SQLiteDatabase sqlDB = openOrCreateDB();
			// If the database can't be opened, nothing is inserted and no sync runs, though the
			// record's time has already been changed.
			if (sqlDB != null)
			{
		        ContentValues entryValues = new ContentValues();
		        entryValues.put("id", id);
		        entryValues.put("time", rec.getTime());
		        sqlDB.insert(getTableName(), null, entryValues);
				sqlDB.close();
				SyncFavorites.getSyncFavorites(context).sync(null, false);
			}
    	}
    }

    /**
     * Follows the same steps as the Record overload, using the savable's save date as the time.
     */
    public void addRecord(MedlineDBSavable savable)
    {
    	if (savable != null)
    	{
	        savable.setSaveDate(System.currentTimeMillis());
	        String id = SyncFavorites.getSyncFavorites(context).createTumbler(savable);
			SQLiteDatabase sqlDB = openOrCreateDB();
			if (sqlDB != null)
			{
		        ContentValues entryValues = new ContentValues();
		        entryValues.put("id", id);
		        entryValues.put("time", savable.getSaveDate());
		        sqlDB.insert(getTableName(), null, entryValues);
				sqlDB.close();
				SyncFavorites.getSyncFavorites(context).sync(null, false);
			}
    	}
    }

}
