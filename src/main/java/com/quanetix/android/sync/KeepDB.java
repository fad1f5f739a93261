package com.quanetix.android.sync;

import android.content.Context;

/**
 * First step of the full sync (SyncService). The app's code never shows a request or a store
 * for it, so it sends nothing and lets the sync go on.
 */
public class KeepDB
{
	public KeepDB()
	{
	}

	/**
	 * @return true: the sync goes on to the resources
	 */
	public boolean send(Context context, String baseUrl, String customerKey, String partnerId)
	{
		return true;
	}
}
