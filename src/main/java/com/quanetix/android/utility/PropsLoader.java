package com.quanetix.android.utility;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * This loads in the properties, stored in unbound.properties in the app directory.
 */
public class PropsLoader extends Properties {
	private static final long serialVersionUID = 1712505737022212965L;

	/**
	 * A singleton.
	 * 
	 */
	private static PropsLoader instance = null;
	/**
	 * The name of the properties file stored in the app directory
	 */
	public static final String PROPS_FILE_NAME = "unbound.properties";
	/**
	 * Plain http is used before Lollipop, https otherwise
	 */
	private static final String DEFAULT_BASE_URL_PRE_LOLLIPOP = "http://www.unboundmedicine.com/";
	private static final String DEFAULT_BASE_URL = "https://www.unboundmedicine.com/";
	
	public static final String FAM_DRUG_CID = "CQfd";

	/**
	 * Make sure the props file is loaded and returned. Static.
	 * 
	 * @param context
	 *            A context
	 * @return An initialized Properties
	 */
	public static PropsLoader getProperties(Context context) {
		// The singleton is dropped whenever the file is missing, so deleting the file (or its
		// directory) forces a fresh instance with default values on the next call.
		final File propsFile = new File(UBActivity.getAppDir(context) + PROPS_FILE_NAME);
		
		if (!propsFile.exists()) {
			Log.i("sync", "new props");
			// Without this reset, a cached instance would keep serving values from a file that no
			// longer exists and would never rewrite it.
			instance = null;
		}
			
		if (instance == null) {
			instance = new PropsLoader(context);
		}
		
		return instance;
	}

	/**
	 * The constructor, should only be called once. When it loads, if there's no file, it loads a default, and saves the
	 * whole thing.
	 * 
	 * @param context
	 *            A context
	 */
	private PropsLoader(Context context) {
		try {
			final String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			final File f = new File(fileName);
			if (f.exists() == true) {
				// A file that exists but cannot be read leaves this instance empty, because the
				// catch below discards the exception; the defaults are only set when no file
				// exists at all.
				final InputStream is = new DataInputStream(new FileInputStream(fileName));
				try {
					load(is);
				} finally {
					is.close();
				}
			} else {
				// On first run the defaults are written straight to disk, so later calls to
				// getProperties find the file and keep this instance.
				setProperty(Property.base_url.name(), getDefaultBaseUrl());
				setProperty(Property.du, "0");
				setProperty(Property.dustats, "0");
				setProperty(Property.rating_open_ctr, "1");
				setProperty(Property.preview_status, "0");
				save(context);
			}
		} catch (Exception e) {
		}
	}
	
	public boolean fileInitiated(Context context) {
		final String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
		final File f = new File(fileName);
		
		return f.exists();
	}

	/**
	 * Make sure base url is correct
	 * 
	 * @param context
	 * @param baseUrl
	 *            The base url to correct
	 */

	private String correctBaseUrl(Context context, String baseUrl) {
		if (baseUrl.contains("cogniq")) {
			baseUrl = PropsLoader.getDefaultBaseUrl();
		} else if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return baseUrl;
	}
	
	public static String getDefaultBaseUrl() {
		// API 21 is Lollipop; below it the plain http default is returned, from it on the https
		// default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return DEFAULT_BASE_URL_PRE_LOLLIPOP;
		else
			return DEFAULT_BASE_URL;
	}

	/**
	 * Get the current base url, stored in the file.
	 * 
	 * @return The url as a string
	 * @param context
	 */
	public String getBaseUrl(Context context) {
		return correctBaseUrl(context, getProperty(Property.base_url, getDefaultBaseUrl()));
	}

	/**
	 * Set store the customer key in the file. You may want to call save(context) to make it permanent.
	 * 
	 * @param context
	 * @param customerKey
	 *            The customer key.
	 */
	public void setCustomerKey(final Context context, final String customerKey) {
		// The returned database is not used; the call only runs for its side effects before the
		// directories are deleted.
		ResourceDB.getResourceDB(context);

		// attempt to remove any existing encrypted resources if the
		// customer key has changed
		final String curKey = getCustomerKey();
		// A missing stored key reads as "", so storing "" on a fresh install counts as no change,
		// while any other first key wipes both directories.
		boolean custKeyChanging = true;
		if ((curKey != null) && (curKey.equals(customerKey))) {
			custKeyChanging = false;
		}
		
		if (custKeyChanging) {
			final String dataDir = UBActivity.getDataDir(context);
			// deleteDir returns an empty string on success; any other text means the directory
			// could not be removed.
			final String dataDirExceptionStr = UBActivity.deleteDir(new File(dataDir));

			final String appDir = UBActivity.getAppDir(context);
			final String appDirExceptionStr = UBActivity.deleteDir(new File(appDir));
			
			
			if ((dataDirExceptionStr.length() > 0) || (appDirExceptionStr.length() > 0)) {
				android.util.Log.e("jjj", "could not remove encrypted resources due to change in customer key, " + "curKey: " + curKey + ", customerKey: " + customerKey);
				String toastMsg;
				// When both deletions fail, only the data directory message is shown.
				if (dataDirExceptionStr.length() > 0) {
					toastMsg = "Could not remove the data directory. " + "Please remove it manually. " + "Path: " + dataDir;
				} else {
					toastMsg = "Could not remove the app data. " + "Please reinstall the app and try again.";
				}
				// let the user know about the error
				Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
			} else {
				android.util.Log.i("jjj", "successfully removed previously downloaded data while storing customer key");
			}
		}
		
		// store this new customer key
		setProperty(Property.customer_key, customerKey);
	}

	/**
	 * For those times when the customer_key may be invalid, let the caller see if it contains a value
	 * 
	 * @return true if a customer_key exists
	 */
	public boolean containsCustomerKey() {
		return containsKey(Property.customer_key.name());
	}

	/**
	 * Get the stored customer key.
	 * 
	 * @return the Key or "".
	 */
	public String getCustomerKey() {
		return getProperty(Property.customer_key, "");
	}

	/**
	 * Sets the creator_id
	 * 
	 * @param creatorId
	 */
	public void setCreatorId(String creatorId) {
		setProperty(Property.creator_id, creatorId);
	}
	
	// We also need a static easy way to grab the creator Id
	public static String getCreatorId(Context c) {
		// An empty creator_id property falls back to the creator_id string resource, so that
		// resource is the customer unless one has been stored.
		PropsLoader props = PropsLoader.getProperties(c);
		String crId = props.getCreatorId();
		
		if (crId.length() == 0)
			crId = c.getString(R.string.creator_id);
			
		return crId;
	}

	/**
	 * The creator_id is what determines the customer, and if this is blank, the customer is the default from
	 * strings.xml.
	 * 
	 * @return The creator id from the properties file or ""
	 */
	private String getCreatorId() {
		return getProperty(Property.creator_id, "");
	}

	/**
	 * Set a new base url, IN MEMORY. You may call save(context) to make it permanent
	 * 
	 * @param context
	 * @param newBaseUrl
	 *            The base url string
	 */
	public void setBaseUrl(Context context, String newBaseUrl) {
		setProperty(Property.base_url, correctBaseUrl(context, newBaseUrl));
	}

	/**
	 * Get the status of the preview state
	 * 
	 * @return the preview_status (0 to 4), or -1 if it is missing or unknown
	 */
	public int getPreviewStatus() {
		// Only the exact strings "0" to "4" are recognised; values with spaces or any other text
		// give -1, the same as a missing key.
		if (containsKey(Property.preview_status)) {
			// Make sure we take into account having a space
			String pStatusStr = getProperty(Property.preview_status, " ");
			if (pStatusStr.equals("0"))
				return 0;
			else if (pStatusStr.equals("1"))
				return 1;
			else if (pStatusStr.equals("2"))
				return 2;
			else if (pStatusStr.equals("3"))
				return 3;
			else if (pStatusStr.equals("4"))
				return 4;
		}
		return -1;
	}
	
	// Simple something that returns one the string PREVIEW or FULL for use in analytics calls
	public String previewOrFullForAnalytics() {
		int previewStatus = getPreviewStatus();
		
		// Statuses 0, 1 and 2 count as PREVIEW; 3, 4 and the unknown value -1 all report FULL.
		if ((previewStatus == 0) || (previewStatus == 2) || 
				((previewStatus == 1)))
			return "PREVIEW";
		else
			return "FULL";
	}

	/**
	 * Set the status of the preview state (0 to 4). Saves in memory; call
	 * save(context) to make permanent
	 * 
	 * @param pStatus
	 */
	public void setPreviewStatus(int pStatus) {
		// Values outside 0 to 4 are ignored, and the stored status stays as it was.
		switch (pStatus) {
		case 0:
			setProperty(Property.preview_status, "0");
			break;
		case 1:
			setProperty(Property.preview_status, "1");
			break;
		case 2:
			setProperty(Property.preview_status, "2");
			break;
		case 3:
			setProperty(Property.preview_status, "3");
			break;
		case 4:
			setProperty(Property.preview_status, "4");
			break;
		}
	}

	/**
	 * Only the exact string "true" counts as set; a missing key or any other text reads as false.
	 */
	public boolean getDoSync() {
		String doSync = getProperty(Property.do_a_sync, "false");
		return doSync.equals("true");
	}

	/**
	 * Unlike the base URL and customer key setters, these sync and flag setters save to disk right
	 * away.
	 */
	public void setDoSync(boolean b, Context context) {
		setProperty(Property.do_a_sync, (b) ? "true" : "false");
		save(context);
	}

	public boolean getNotifLaunched() {
		String notifLaunched = getProperty(Property.notif_launched, "false");
		return notifLaunched.equals("true");
	}

	public void setNotifLaunched(boolean b, Context context) {
		setProperty(Property.notif_launched, (b) ? "true" : "false");
		save(context);
	}

	public String getNewSyncKeysum() {
		return getProperty(Property.new_sync_keysum, "");
	}

	public void setNewSyncKeysum(String keysum, Context context) {
		setProperty(Property.new_sync_keysum, keysum);
		save(context);
	}

	public String getSyncKeysum() {
		return getProperty(Property.sync_keysum, "");
	}

	public void setSyncKeysum(String keysum, Context context) {
		setProperty(Property.sync_keysum, keysum);
		save(context);
	}

	public void setSuperUser(String superUser, Context context) {
		setProperty(Property.super_user, superUser);
		save(context);
	}

	public String getSuperUser() {
		return getProperty(Property.super_user, "false");
	}

	/*
	 * 
	 * Some typesafe convenience methods
	 */

	public Object setProperty(Property prop, String value) {
		return setProperty(prop.name(), value);
	}

	public String getProperty(Property prop, String defaultValue) {
		return getProperty(prop.name(), defaultValue);
	}

	public boolean containsKey(Property prop) {
		return containsKey(prop.name());
	}

	public void remove(Property prop) {
		remove(prop.name());
	}

	/**
	 * Make the changes real.
	 * 
	 * @param context
	 */
	public void save(Context context) {
		try {
			// Assume the Unbound folder already exists along with the sub folder
			String fullFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File f = new File(fullFileName);

			// If createNewFile fails or the folder is missing, the write is skipped or the
			// exception is logged; nothing is reported to the caller.
			if (f.exists() == false)
				f.createNewFile();
			if (f.exists() == true) {
				final FileOutputStream os = new FileOutputStream(fullFileName);
				// Properties.store replaces the whole file with the current in-memory contents, so
				// any edits made to the file in between are lost.
				try {
					store(os, "");
					os.flush();
				} finally {
					os.close();
				}
			}
		} catch (Exception e) {
			Log.e("ub", e.toString());
			Log.e("ub", "could not save Properties file [" + PROPS_FILE_NAME + "]");
		}
	}

	public void deletePropertiesFile(Context context) {
		try {
			// Assume the Unbound folder already exists along with the sub folder
			String fullFileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
			File f = new File(fullFileName);

			if (f.exists())
				f.delete();
		} catch (Exception e) {
			Log.e("ub", "could not delete Properties file: " + e.toString());
		}
	}

	/**
	 * The properties that we load/save. For java generic versions of getString(name) and
	 * remove(name) and setString(name, value)
	 * 
	 */
	public enum Property {
		base_url, customer_key, creator_id, preview_status, partner_id, inventory_id, login_method, force_phone_mode, 
			du, dustats, rating_open_ctr, rating_done, rating_remind_later, syncing, donesyncing, lastsync, lastsyncbuild, decksupdating, 
			PRE_KEY_ACTIVATE_URL, do_a_sync, notif_launched, sync_keysum, new_sync_keysum, super_user, acct_info_email, acct_info_username, 
			interactionskey
	}

	/**
	 * Discard the in-memory singleton so the next getProperties call reloads it.
	 */
	public static void resetInstance() {
		// The file on disk is left as it is; the next getProperties call reads it again.
		instance = null;
	}

}
