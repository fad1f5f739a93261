/*
 * Supplies a list view with one row per MedlineFormat, in the order of the given list; getItem
 * returns the format itself and each row is a single text view showing the format's label in
 * black.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the export format list (SocialFormatListView): one label per format.
 */
public class MedlineFormatAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<MedlineFormat> formats;

	public MedlineFormatAdapter(Context context, SocialFormatListView listView, ArrayList<MedlineFormat> formats) {
		this.context = context;
		this.formats = formats;
	}

	@Override
	public int getCount() {
		return formats.size();
	}

	@Override
	public Object getItem(int position) {
		return formats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it stands and cast to TextView, because every row this
		// adapter makes is the platform's one-line text layout; only its colour and text are set
		// again.
		TextView tv = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		tv.setTextColor(Color.BLACK);
		tv.setText(formats.get(position).getLabel());
		return tv;
	}
}
