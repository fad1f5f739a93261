package com.quanetix.android.gcm;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Registers the device's push token with the server (apis/pushreg). Called on a worker thread.
 */
public class GCM {

	/** Nothing is sent without a token or a customer key. */
	public static void registerWithServer(Context context, String token) {
		if (token == null || token.length() == 0)
			return;
		PropsLoader props = PropsLoader.getProperties(context);
		String customerKey = props.getCustomerKey();
		if (customerKey.length() == 0)
			return;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ck", customerKey);
		params.put("token", token);
		params.put("did", UBActivity.getDeviceID(context));
		params.put("pl", UBActivity.getPlatform(UBActivity.getTabMode()));
		params.put("bid", context.getPackageName());
		try {
			HttpConnectivity.httpPost(props.getBaseUrl(context) + UBActivity.MAIN_SERVLET_NAME + "/pushreg", params);
		} catch (UnknownHostException e) {
			Log.e("GCM", "registerWithServer: " + e);
		}
	}
}
