package com.quanetix.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Purchases for preview apps. The actions on offer come from the content server
 * (B+apis/iap?ivid=&ck= : {"preview_title","preview_url","actions":[...]}, each action as
 * InAppAction reads it plus "product_id"); prices, purchases and the purchase flow come from the
 * Play billing service the activity has bound (UBActivity.getBillingService), API version 3.
 * Answers go to the caller's handler on its own thread.
 */
public class Billing {
	public enum BundleKeys {PREVIEW_TITLE, PREVIEW_URL}

	public static final String ACTION_LIST = "ACTION_LIST";
	/** Request code of the store's purchase screen. */
	public static final int BILLING_REQUEST = 10001;

	private static final int API_VERSION = 3;
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final String BUY_URL_PREFIX = "ubbuy://";
	private static final String TAG = "UB_BILLING";

	/** productId -> "inapp" or "subs", as the last list of actions gave them. */
	private static final HashMap<String, String> googleTypeCache = new HashMap<String, String>();

	/**
	 * Asks the store whether anything was bought. Handler what: 0 = bought, 1 = not bought,
	 * 2 = error with the message in obj.
	 */
	public static void queryPurchasedItems(final UBActivity activity, final Handler handler) {
		final IInAppBillingService service = activity.getBillingService();
		final String pkg = activity.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				if (service == null) {
					msg.what = 2;
					msg.obj = "The store's billing service is not available.";
				} else {
					try {
						boolean bought = false;
						for (String type : new String[]{"inapp", "subs"}) {
							Bundle b = service.getPurchases(API_VERSION, pkg, type, null);
							int response = b.getInt("RESPONSE_CODE", RESULT_OK);
							if (response != RESULT_OK)
								throw new Exception("The store answered " + response + ".");
							ArrayList<String> items = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							if (items != null && items.size() > 0)
								bought = true;
						}
						msg.what = bought ? 0 : 1;
					} catch (Exception e) {
						msg.what = 2;
						msg.obj = e.getMessage();
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Fetches the actions on offer for this app. Handler arg1: 0 = the list in the data Bundle
	 * (ACTION_LIST, plus BundleKeys), 1 = nothing from the server, 2 = nothing from the store.
	 */
	public static void getInAppActions(final UBActivity activity, final Handler handler) {
		final IInAppBillingService service = activity.getBillingService();
		final PropsLoader props = PropsLoader.getProperties(activity);
		final String url;
		try {
			url = props.getBaseUrl(activity) + "apis/iap?ivid=" + URLEncoder.encode(UBActivity.getInventoryId(activity), "UTF-8")
					+ "&ck=" + URLEncoder.encode(props.getCustomerKey() == null ? "" : props.getCustomerKey(), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		final String ck = props.getCustomerKey();
		final boolean sandbox = UBActivity.isSandbox(activity);
		final String pkg = activity.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
				try {
					JSONObject reply = new JSONObject(readUrl(url));
					JSONArray list = reply.getJSONArray("actions");
					bundle.putString(BundleKeys.PREVIEW_TITLE.name(), reply.optString("preview_title", ""));
					bundle.putString(BundleKeys.PREVIEW_URL.name(), reply.optString("preview_url", ""));
					int storeActions = 0;
					for (int i = 0; i < list.length(); i++) {
						JSONObject jo = list.getJSONObject(i);
						String productId = jo.has("product_id") ? jo.getString("product_id") : null;
						if ("iap".equals(jo.optString("type"))) {
							storeActions++;
							String price = getPrice(service, pkg, productId,
									InAppAction.getInvTypeFromUBType(jo.optString("inv_type", "subs")));
							if (price == null)
								continue;	// the store doesn't offer it
							actions.add(new InAppAction(jo, productId, price, ck, sandbox));
						} else
							actions.add(new InAppAction(jo, productId, null, ck, sandbox));
					}
					for (InAppAction a : actions) {
						a.setBuyButtonText(activity);
						if (a.getProductId() != null)
							synchronized (googleTypeCache) {
								googleTypeCache.put(a.getProductId(), a.getGoogleType());
							}
					}
					msg.arg1 = actions.isEmpty() && storeActions > 0 ? 2 : 0;
				} catch (Exception e) {
					Log.i(TAG, "no in-app actions from " + url + ": " + e);
					msg.arg1 = 1;
				}
				bundle.putParcelableArrayList(ACTION_LIST, actions);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}).start();
	}

	/** The store's price of a product, or null if the store doesn't offer it. */
	private static String getPrice(IInAppBillingService service, String pkg, String productId, String type) throws Exception {
		if (service == null || productId == null)
			return null;
		Bundle query = new Bundle();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(productId);
		query.putStringArrayList("ITEM_ID_LIST", ids);
		Bundle details = service.getSkuDetails(API_VERSION, pkg, type, query);
		if (details.getInt("RESPONSE_CODE", RESULT_OK) != RESULT_OK)
			return null;
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (list != null)
			for (String s : list) {
				JSONObject jo = new JSONObject(s);
				if (productId.equals(jo.optString("productId")))
					return jo.optString("price");
			}
		return null;
	}

	/**
	 * Opens the store's purchase screen for the action. Handler arg1: 0 = opened, 1 = no billing
	 * service, 2 = the store refused the product, 3 = the screen could not be opened.
	 */
	public static void launchGooglePlay(UBActivity activity, InAppAction action, Handler handler) {
		Message msg = Message.obtain();
		IInAppBillingService service = activity.getBillingService();
		if (service == null)
			msg.arg1 = 1;
		else if (action.getProductId() == null)
			msg.arg1 = 2;
		else {
			try {
				Bundle b = service.getBuyIntent(API_VERSION, activity.getPackageName(), action.getProductId(),
						action.getGoogleType(), PropsLoader.getProperties(activity).getCustomerKey());
				PendingIntent pi = b.getParcelable("BUY_INTENT");
				if (b.getInt("RESPONSE_CODE", RESULT_OK) != RESULT_OK || pi == null)
					msg.arg1 = 2;
				else {
					activity.startIntentSenderForResult(pi.getIntentSender(), BILLING_REQUEST, new Intent(), 0, 0, 0);
					msg.arg1 = 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "launchGooglePlay: " + e);
				msg.arg1 = 3;
			}
		}
		handler.sendMessage(msg);
	}

	/**
	 * Handles the store's purchase screen result. Returns false for any other request. Handler
	 * what: 0 = bought, 1 = not bought, 2 = error with the message in obj.
	 */
	public static boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Handler handler) {
		if (requestCode != BILLING_REQUEST)
			return false;
		Message msg = Message.obtain();
		int response = data == null ? RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		String purchase = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK && purchase != null)
			msg.what = 0;
		else if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED)
			msg.what = 1;
		else {
			msg.what = 2;
			msg.obj = "The store answered " + response + ".";
		}
		handler.sendMessage(msg);
		return true;
	}

	/** "inapp" or "subs" for a product of the last list of actions, else "". */
	public static String getGoogleTypeFromCache(String productId) {
		synchronized (googleTypeCache) {
			String type = productId == null ? null : googleTypeCache.get(productId);
			return type == null ? "" : type;
		}
	}

	/** A catalogue page's buy button links to ubbuy://productId. */
	public static boolean isBuyUrl(String url) {
		return url != null && url.startsWith(BUY_URL_PREFIX);
	}

	/** The product id of a catalogue buy button's link, or "". */
	public static String getProductIdFromCatalogButton(String url) {
		if (!isBuyUrl(url))
			return "";
		String id = url.substring(BUY_URL_PREFIX.length());
		int end = id.indexOf('?');
		if (end >= 0)
			id = id.substring(0, end);
		if (id.endsWith("/"))
			id = id.substring(0, id.length() - 1);
		return id;
	}

	private static String readUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
