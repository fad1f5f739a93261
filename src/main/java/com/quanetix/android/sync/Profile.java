package com.quanetix.android.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * The account's profile, fetched from the server (cogniq/profile) in the constructor, so it is built
 * on a worker thread. The profile string lists the account's categories; the sync reads it.
 */
public class Profile {
	public enum Result { OK, REDIRECT, NO_CONNECTION, INVALID_KEY, EXPIRED, SERVER_ERROR }

	public static final String PROFILE_FILE_NAME = "profilefile";

	private final String customerKey;
	private final String creatorId;
	private final String partnerId;
	private final boolean tabletMode;
	private Result result = Result.SERVER_ERROR;
	private String response = null;
	private String profileString = null;
	private String redirectUrl = null;

	/**
	 * @param customerKey null asks nothing: the result is REDIRECT when redirectUrl is set
	 * @param firstSync   sent as fs=1, the device has not finished a sync yet
	 */
	public Profile(Activity activity, String baseUrl, String customerKey, boolean firstSync, String redirectUrl) {
		this.customerKey = customerKey;
		this.creatorId = PropsLoader.getCreatorId(activity);
		this.partnerId = UBActivity.getPartnerId(activity);
		this.tabletMode = UBActivity.getTabMode();
		if (redirectUrl != null && redirectUrl.length() > 0)
			this.redirectUrl = redirectUrl;

		if (customerKey == null) {
			result = this.redirectUrl != null ? Result.REDIRECT : Result.INVALID_KEY;
			return;
		}

		String url = baseUrl + SyncService.BASE_URL_APPEND + "/profile?id=" + HttpConnectivity.enc(customerKey)
				+ "&cid=" + HttpConnectivity.enc(creatorId)
				+ "&pt=" + HttpConnectivity.enc(partnerId)
				+ "&iv=" + HttpConnectivity.enc(UBActivity.getInventoryId(activity))
				+ "&pl=" + UBActivity.getPlatform(tabletMode)
				+ "&ver=5.2"
				+ "&pv=" + HttpConnectivity.enc(UBActivity.getBuildString(activity))
				+ "&did=" + HttpConnectivity.enc(UBActivity.getDeviceID(activity))
				+ "&dt=" + UBActivity.getDeviceType(activity)
				+ "&un=" + HttpConnectivity.enc(UBActivity.getUserName())
				+ "&fs=" + (firstSync ? "1" : "0");
		String body = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					body = new String(PalmHelper.readAll(conn.getInputStream()), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (UnknownHostException e) {
			result = Result.NO_CONNECTION;
			return;
		} catch (IOException e) {
			Log.e("sync", "Profile: " + e);
			result = Result.NO_CONNECTION;
			return;
		}
		if (body == null) {
			result = Result.SERVER_ERROR;
			return;
		}

		try {
			JSONObject o = new JSONObject(body);
			int status = o.optInt("status", 0);
			response = o.optString("message", "");
			String redirect = o.optString("redirect_url", "");
			if (redirect.length() > 0)
				this.redirectUrl = redirect;
			if (status == 1) {
				result = Result.OK;
				profileString = body;
				PropsLoader props = PropsLoader.getProperties(activity);
				String keysum = o.optString("keysum", "");
				if (keysum.length() > 0)
					props.setProperty(Property.new_sync_keysum, keysum);
				String activate = o.optString("pre_key_activate_url", "");
				if (activate.length() > 0)
					props.setProperty(Property.PRE_KEY_ACTIVATE_URL, activate);
				props.save(activity);
			}
			else if (status == 2) {
				result = Result.REDIRECT;
			}
			else if (status == -1) {
				result = Result.EXPIRED;
			}
			else {
				result = Result.INVALID_KEY;
			}
		} catch (JSONException e) {
			Log.e("sync", "Profile: bad reply " + e);
			result = Result.SERVER_ERROR;
		}
	}

	public Result getResult() {
		return result;
	}

	/** The server's message, "" or null when it sent none. */
	public String getResponse() {
		return response;
	}

	/**
	 * The key asked about (stored and synced with); null when none was given. A key whose profile
	 * failed still starts the service, which then reports fail_null_profile with the reason.
	 */
	public String getCustomerKey() {
		return customerKey;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public boolean getTabletMode() {
		return tabletMode;
	}

	/** The profile as the server sent it; null unless the result is OK. */
	public String getProfileString() {
		return profileString;
	}

	/** The page to show instead of (or beside) the sync; null when there is none. */
	public String getRedirectURL() {
		return redirectUrl;
	}

	/** Keeps the profile in the app directory (file profilefile). */
	public void saveProfileString(Context context) {
		if (profileString == null)
			return;
		try {
			FileOutputStream os = new FileOutputStream(new File(UBActivity.getAppDir(context) + PROFILE_FILE_NAME));
			try {
				os.write(profileString.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Log.e("sync", "Profile.saveProfileString: " + e);
		}
	}

	/** The server's message when it sent one, else a text for the result. */
	public static String getResultErrorMessage(Context context, Result result, String response) {
		if (response != null && response.length() > 0)
			return response;
		if (result == null)
			return context.getString(R.string.profile_server_error_msg);
		switch (result) {
		case NO_CONNECTION:
			return context.getString(R.string.no_connection_short_msg);
		case INVALID_KEY:
			return context.getString(R.string.profile_invalid_key_msg);
		case EXPIRED:
			return context.getString(R.string.profile_expired_msg);
		default:
			return context.getString(R.string.profile_server_error_msg);
		}
	}

	/**
	 * Reads the categories of a profile string into the categories store's list. Each entry of
	 * "cats" (and of "journals", when the server lists any) is {code, name, version, resid, kind};
	 * a journal is stored with kind "journal" (a Palm-style title of journal issues).
	 */
	public static void setCatsAndJournals(String profileString, CatsSyncDB catsSyncDB, String baseDataDir, String creatorId) {
		try {
			JSONObject o = new JSONObject(profileString);
			for (String key : new String[] { "cats", "journals" }) {
				JSONArray a = o.optJSONArray(key);
				if (a == null)
					continue;
				for (int i = 0; i < a.length(); i++) {
					JSONObject c = a.optJSONObject(i);
					if (c == null || !c.has("code"))
						continue;
					catsSyncDB.addCat(c.optInt("code"), c.optString("name"), c.optInt("version"), c.optInt("resid"),
							key.equals("journals") ? CatsSyncDB.KIND_JOURNAL : c.optString("kind", CatsSyncDB.KIND_SQL));
				}
			}
		} catch (JSONException e) {
			Log.e("sync", "Profile.setCatsAndJournals: " + e);
		}
	}

	/**
	 * True when a finished sync is due again: a push asked for one (do_a_sync) or the app was
	 * updated since the last sync.
	 */
	public static boolean shouldWeSync(Context context) {
		PropsLoader props = PropsLoader.getProperties(context);
		if (!props.getProperty(Property.donesyncing, "false").equals("true"))
			return false;
		return props.getDoSync() || !UBActivity.getBuildString(context).equals(props.getProperty(Property.lastsyncbuild, ""));
	}
}
