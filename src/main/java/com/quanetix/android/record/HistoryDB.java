/*
 * Record store for history in the HISTORY_TABLE of history.db; unlike FavoritesDB, it passes false
 * to RecordDB and adds no sync steps.
 */
package com.quanetix.android.record;

import android.content.Context;

public class HistoryDB extends RecordDB
{
	private static final String DBNAME     = "history.db";
	private static final String TABLE_NAME = "HISTORY_TABLE";
    public HistoryDB(Context context)
    {
        super(context, false);
    }

    public String getDBName()
    {
        return DBNAME;
    }

    public String getTableName()
	{
		return TABLE_NAME;
	}
}
