package com.quanetix.android.js;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Scripts of SQL-style titles cached as files in the temp data dir's "js/" folder; a sync drops
 * the folder so no script of an old title version is reused.
 */
public class SQLStyleJS {

	final static String JS_DIR_NAME = "js/";

	public static File getJSDir(Context context) {
		return new File(UBActivity.getDataTempDir(context) + JS_DIR_NAME);
	}

	public static void deleteJSDir(Context context) {
		UBActivity.deleteDir(getJSDir(context));
	}
}
