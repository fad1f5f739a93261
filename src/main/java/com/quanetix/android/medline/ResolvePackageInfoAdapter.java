/*
 * Supplies a list view with one row per ResolveInfo, in list order; getItem returns the
 * ResolveInfo itself. Each row is built in code as a horizontal layout holding the app's icon and
 * then its label. Both are loaded through the given PackageManager each time a row is bound,
 * whether the row is new or recycled.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the share list (SocialListView): each app that can take the share, with its icon
 * and label.
 */
public class ResolvePackageInfoAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<ResolveInfo> items;
	private final PackageManager pm;

	public ResolvePackageInfoAdapter(Activity activity, SocialListView listView, ArrayList<ResolveInfo> items, PackageManager pm) {
		this.activity = activity;
		this.items = items;
		this.pm = pm;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		ImageView iv;
		TextView tv;
		// Reuse depends on the child order set in the else branch: icon at index 0, text at index
		// 1. Any recycled view that is not a LinearLayout is dropped and a fresh row is built.
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
			iv = (ImageView) row.getChildAt(0);
			tv = (TextView) row.getChildAt(1);
		} else {
			// Padding is 8dp converted to pixels, and the icon is a square five times that size;
			// at density 2.0, for example, the padding is 16 px and the icon 80 by 80 px.
			int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
			int size = pad * 5;
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			iv = new ImageView(activity);
			row.addView(iv, new LinearLayout.LayoutParams(size, size));
			tv = new TextView(activity);
			tv.setTextColor(Color.BLACK);
			tv.setPadding(pad, 0, 0, 0);
			row.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ResolveInfo ri = items.get(position);
		iv.setImageDrawable(ri.loadIcon(pm));
		tv.setText(ri.loadLabel(pm));
		return row;
	}
}
