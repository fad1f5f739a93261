/*
 * Supplies the rows of a favorites filter list: "All Favorites", then "All Citations" and "All
 * Searches" when the Medline category is enabled, then every tag from FavoritesAndMedlineModel.
 * tagsStartAt marks where the tags begin. getView uses it to prefix tag rows with "#", and
 * sendFilterMessage uses it to turn a chosen position into a Handler message. refresh rebuilds the
 * list and notifies the attached view.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavoritesAndMedlineModel;

import java.util.ArrayList;

public class FavoritesFilterListAdapter extends BaseAdapter {

	private ArrayList<String> favsFilters;
	private LayoutInflater li;
	/**
	 * Index of the first tag row: 3 when the Medline rows are present, 1 when they are not.
	 */
	private int tagsStartAt;

	public FavoritesFilterListAdapter(UBActivity activity) {
		li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refresh(activity);
	}
	
	public void refresh(Activity activity) {
		ArrayList<String> favTags = FavoritesAndMedlineModel.getInstance(activity).getAllTags();
		
		favsFilters = new ArrayList<String>();
		favsFilters.add(FavoritesFilterListAdapter.getDisplayableName(null, null));

		MedlineCategory mc = new MedlineCategory(activity);
		
		if (mc.getMedlineEnabled()) {
			favsFilters.add(FavoritesFilterListAdapter.getDisplayableName(FilterType.citations_only, null));
			favsFilters.add(FavoritesFilterListAdapter.getDisplayableName(FilterType.searches_only, null));
			tagsStartAt = 3;
		} else {
			tagsStartAt = 1;
		}
		for (String favTag : favTags) {
			favsFilters.add(favTag);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return favsFilters.size();
	}

	@Override
	public Object getItem(int position) {
		return favsFilters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View tv, ViewGroup v) {
		String s = (String)getItem(position);
		TextView x = ((TextView)tv);

		if (x == null) x = ((TextView)li.inflate(android.R.layout.simple_list_item_1, null));
		// With tagsStartAt 3, a tag "cardio" at position 3 shows as "#cardio", while position 1
		// shows "All Citations".
		x.setText((position >= tagsStartAt ? "#" : "") + s + "");

		return x;
	}

	/**
	 * arg1 -1 with obj null means All Favorites. A Medline row sets arg1 to its FilterType
	 * ordinal, e.g. position 2 sends 1 for searches_only. A tag row puts the tag text in obj and
	 * leaves arg1 at -1.
	 */
	public void sendFilterMessage(Handler favoritesFilterHandler, int position) {
		String s = (String)getItem(position);
		if (s != null) {
			Message msg = new Message();
			msg.arg1 = -1;
			msg.obj = null;
			if (tagsStartAt == 3) {
				if (position > 2) {
					msg.obj = s;
				} else {
					switch (position) {
						case 0: //do nothing, msg.arg1 = -1 means All Favorites;
							break;
						case 1: msg.arg1 = FilterType.citations_only.ordinal();
							break;
						case 2: msg.arg1 = FilterType.searches_only.ordinal();
							break;
					}
				}
			} else if (tagsStartAt == 1) {
				if (position > 0) { //0 means "All Favorites"
					msg.obj = s;
				}
			}
			favoritesFilterHandler.sendMessage(msg);
		}
	}
	
	
	public enum FilterType {
		citations_only,
		searches_only
	}
	
	/**
	 * A non-null tag takes precedence over filterType, and every " - " is removed from it, so "a -
	 * b" becomes "ab". With both arguments null, the result is the All Favorites label that
	 * refresh places at position 0.
	 */
	public static String getDisplayableName(FilterType filterType, String filterTag) {
		if (filterTag != null) {
			return filterTag.replaceAll(" - ", "");
		} else if (filterType != null) {
			switch (filterType) {
				case citations_only: return "All Citations";
				case searches_only: return "All Searches";
			}
		}
		return "All Favorites";
	}
}
