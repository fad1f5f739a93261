/*
 * Record store for favorites in favorites.db. Adding a favorite stamps the current time and starts
 * a favorites sync. Removing one also logs it in FavoritesDeletedDB so the deletion can be synced.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.sync.SyncFavorites;

public class FavoritesDB extends RecordDB
{
	private static final String DBNAME     = "favorites.db";
	private static final String TABLE_NAME = "FAVORITES_TABLE";

    public FavoritesDB(Context context)
    {
        super(context, true);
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

    @Override
	public void addRecord(Record rec)
    {
        // Stamped before the insert so the stored row carries the time it was added.
        rec.setTime(System.currentTimeMillis());
        super.addRecord(rec);
        SyncFavorites.getSyncFavorites(context).sync(null, false);
    }

    @Override
	public void removeRecord(Record rec)
    {
        super.removeRecord(rec);
        FavoritesDeletedDB.getFavoritesDeletedDB(context).addRecord(rec);
    }
}
