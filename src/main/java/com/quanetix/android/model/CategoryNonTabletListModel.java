/*
 * Adapts the category list for a phone ListView, with one row per category: row i shows entry i of
 * cats with its name and icon. Rows whose category is not clickable still show but are disabled
 * one by one.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

/**
 * Phone category list without the banner row: position i is category i. Also used just to count
 * the categories on the device.
 */
public class CategoryNonTabletListModel extends CategoryListModel {

	public CategoryNonTabletListModel(UBActivity activity) {
		super(activity);
		// Runs in the constructor so that cats is ready before the list first asks for a count or
		// a row.
		initCats(false);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row instead of treating every row
		// as tappable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return cats.get(position).getIsClickable();
	}

	public int getCount() {
		return cats.size();
	}

	public Object getItem(int position) {
		return cats.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when it is a LinearLayout, otherwise inflates cat_list_item.
		LinearLayout ll = getLinearLayout(activity, convertView, R.layout.cat_list_item);
		Category cat = cats.get(position);
		TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
		ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);
		tv.setText(cat.getName());
		CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
		return ll;
	}
}
