package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The badges of the category list: a properties file in the app dir mapping a category code to
 * the number of new items shown on its row. A row's badge is removed once the row is opened.
 */
public class BadgePropsLoader extends Properties {
	private static final long serialVersionUID = 1L;
	public static final String BADGE_PROPS_FILE_NAME = "badges.properties";

	private static BadgePropsLoader instance = null;

	private BadgePropsLoader(Context context) {
		File f = new File(UBActivity.getAppDir(context) + BADGE_PROPS_FILE_NAME);
		if (f.exists()) {
			try {
				InputStream is = new FileInputStream(f);
				try {
					load(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e("ub", "could not load " + BADGE_PROPS_FILE_NAME + ": " + e);
			}
		}
	}

	public static synchronized BadgePropsLoader getProperties(Context context) {
		if (instance == null)
			instance = new BadgePropsLoader(context);
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public void save(Context context) {
		try {
			OutputStream os = new FileOutputStream(UBActivity.getAppDir(context) + BADGE_PROPS_FILE_NAME);
			try {
				store(os, "");
			} finally {
				os.close();
			}
		} catch (Exception e) {
			Log.e("ub", "could not save " + BADGE_PROPS_FILE_NAME + ": " + e);
		}
	}

	public void removeProperty(String code, Context context) {
		if (remove(code) != null)
			save(context);
	}

	/**
	 * Shows the stored count for the category code on the badge, or hides the badge if there is
	 * none.
	 */
	public void applyBadge(TextView badge, int code, Context context) {
		int count = 0;
		try {
			count = Integer.parseInt(getProperty(String.valueOf(code), "0").trim());
		} catch (NumberFormatException e) {
		}
		applyBadgeSearchFeed(badge, count);
	}

	/**
	 * Shows the count on the badge if it is above 0, else hides the badge.
	 */
	public void applyBadgeSearchFeed(TextView badge, int count) {
		if (badge == null)
			return;
		if (count > 0) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		} else
			badge.setVisibility(View.GONE);
	}

	/**
	 * Shows a badge without a number while the ForU timeline has updates.
	 */
	public void applyBadgeForu(TextView badge, boolean updated) {
		if (badge == null)
			return;
		if (updated) {
			badge.setText("");
			badge.setVisibility(View.VISIBLE);
		} else
			badge.setVisibility(View.GONE);
	}
}
