package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Tells the server, at the start of every full sync, that this device keeps the account's data
 * (cogniq/keep). The reply is not used.
 */
public class KeepDB {

	public KeepDB() {
	}

	/**
	 * @return true: the sync goes on to the resources whatever the reply
	 */
	public boolean send(Context context, String baseUrl, String customerKey, String partnerId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", customerKey);
		params.put("pt", partnerId);
		params.put("did", UBActivity.getDeviceID(context));
		params.put("pl", UBActivity.getPlatform(UBActivity.getTabMode()));
		try {
			HttpConnectivity.httpPost(baseUrl + SyncService.BASE_URL_APPEND + "/keep", params);
		} catch (UnknownHostException e) {
			Log.e("sync", "KeepDB: " + e);
		}
		return true;
	}
}
