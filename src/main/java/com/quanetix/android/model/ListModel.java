package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Base of the app's list adapters: rows reuse the recycled view when it has the layout's root
 * type, else inflate the layout.
 */
public abstract class ListModel extends BaseAdapter {

	protected RelativeLayout getRelativeLayout(Activity activity, View convertView, int layoutResId) {
		if (convertView instanceof RelativeLayout)
			return (RelativeLayout) convertView;
		return (RelativeLayout) activity.getLayoutInflater().inflate(layoutResId, null);
	}

	protected LinearLayout getLinearLayout(Activity activity, View convertView, int layoutResId) {
		if (convertView instanceof LinearLayout)
			return (LinearLayout) convertView;
		return (LinearLayout) activity.getLayoutInflater().inflate(layoutResId, null);
	}
}
