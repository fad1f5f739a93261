/*
 * Keeps one long in a private SharedPreferences file. A single cached instance is shared, and it
 * is rebuilt when the caller's application context is a different object.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time (ms) of the last favorites sync the server accepted; 0 means never synced.
 */
public class LastFavoritesSyncTime {
	private static final String PREFS = "sync_times";
	private static final String KEY = "last_favorites_sync";
	private static LastFavoritesSyncTime instance = null;
	private SharedPreferences prefs;
	private Context appContext;

	private LastFavoritesSyncTime(Context context) {
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static LastFavoritesSyncTime getLastFavoritesSyncTime(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new LastFavoritesSyncTime(context);
		return instance;
	}

	public long getLastSync() {
		return prefs.getLong(KEY, 0);
	}

	public void setLastSync(long time) {
		// commit() writes synchronously, so the time is stored before setLastSync returns.
		prefs.edit().putLong(KEY, time).commit();
	}
}
