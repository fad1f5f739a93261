package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Web links found in records: whether they open inside the app (WebActivity) or in the device
 * browser, and the launch of the device browser.
 */
public class UBUrl {

	/**
	 * Links to the content server (the base_url property) stay inside the app; any other site
	 * opens in the browser.
	 */
	public static boolean useInternalBrowser(Activity activity, String url) {
		if (url == null)
			return false;
		String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
		if (baseUrl == null || baseUrl.length() == 0)
			return false;
		String host = Uri.parse(baseUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	public static void webLaunch(String url, Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			Log.e("ub", "UBUrl.webLaunch: " + anfe);
		}
	}
}
