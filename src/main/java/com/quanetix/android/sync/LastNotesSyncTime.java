/*
 * Stores one long, the time of the last notes sync, under a fixed key in the private preferences
 * file sync_times, and reads it back as 0 when it was never set.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time (ms) of the last notes sync the server accepted; 0 means never synced.
 */
public class LastNotesSyncTime {
	private static final String PREFS = "sync_times";
	private static final String KEY = "last_notes_sync";
	private static LastNotesSyncTime instance = null;
	private SharedPreferences prefs;
	private Context appContext;

	private LastNotesSyncTime(Context context) {
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static LastNotesSyncTime getLastNotesSyncTime(Context context) {
		// The cached instance is rebuilt when the caller's application context differs from the
		// one it holds.
		if (instance == null || instance.appContext != context.getApplicationContext())
			instance = new LastNotesSyncTime(context);
		return instance;
	}

	public long getLastSync() {
		return prefs.getLong(KEY, 0);
	}

	public void setLastSync(long time) {
		// commit writes synchronously, so the value is stored when this returns.
		prefs.edit().putLong(KEY, time).commit();
	}
}
