/*
 * Turns a list of index search hits into rows that show a category icon, the title with the first
 * case-insensitive match of the search text highlighted, and an optional parent name. setResults
 * replaces both the entries and the search text, and getView reads both when it draws each row. An
 * entry whose id is -1 is drawn as a back-arrow row.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.ResourceBundle;

import java.util.ArrayList;

public class IndexSearchResultsListModel extends ListModel {
	// note: ArrayList not thread-safe
	private ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	private Activity m_activity;
	private String m_searchText = null;
	private CategoriesDB catsDB;
	
	public IndexSearchResultsListModel(Activity m_activity) {
		super();
		this.m_activity = m_activity;
		catsDB = CategoriesDB.getCategoriesDB(m_activity);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end is logged and returns null rather than throwing.
		if (position >= results.size()){
			Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: "+results.size()+ " position: "+position);
			return null;
		}
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		IndexEntry ie = (IndexEntry) getItem(position);
		
		RelativeLayout layout = 
			getRelativeLayout(m_activity, v, R.layout.search_result_list_item_rl);
		
		ImageView iva = (ImageView) layout.findViewById(R.id.record_list_item_iv_arrow);
		ImageView ivba = (ImageView) layout.findViewById(R.id.record_list_item_iv_back_arrow);
		ImageView rli = (ImageView) layout.findViewById(R.id.record_list_item_iv);
		
		// Three row kinds exist: the back row shows only the back arrow, a subindex shows its icon
		// and a forward arrow, and a plain entry shows only its icon.
		if (ie.getId() == -1) {
			// special entry - "back" arrow
			ivba.setVisibility(View.VISIBLE);
			iva.setVisibility(View.GONE);
			rli.setVisibility(View.GONE);
		} else if (ie.isSubindex()) {
			ivba.setVisibility(View.GONE);
			iva.setVisibility(View.VISIBLE);
			rli.setVisibility(View.VISIBLE);
		} else {
			ivba.setVisibility(View.GONE);
			iva.setVisibility(View.GONE);
			rli.setVisibility(View.VISIBLE);
		}
		
		TextView ieTitleTV = (TextView) layout.findViewById(R.id.title_tv);
		TextView ieParentNameTV = (TextView) layout.findViewById(R.id.parent_name_tv);
		
		boolean gotBundleImage = false;
		// Tries the bundle image first; whatever setImageView returns decides whether to fall back
		// to the cached category icon.
		if (ie.hasImageName()) {			
			ResourceBundle resourceBundle = ResourceBundle.getResourceBundle(m_activity, 0);
			ContentImage img = resourceBundle.createImage(m_activity, "cat", 
					"" + ie.getCatCode(), ie.getImageName(), null);
			if (img != null) {
				gotBundleImage = img.setImageView(rli);
			}
		}
		if (!gotBundleImage) {
			CatImageCache.getCatImageCache().
			getCatIcon(m_activity, catsDB.getCategory(m_activity, ie.getCatCode()), rli, false);			
		}
		
		String title = ie.getName();		
		boolean spanSet = false;
		if (m_searchText != null) {
			// Both strings are lowercased, so the match ignores case; for the title "Heart
			// Failure" and the search "fail", startLoc is 6 and the highlight covers characters 6
			// to 10.
			int startLoc = title.toLowerCase().indexOf(m_searchText.toLowerCase());			
			if (startLoc >= 0) {
				Spannable spanText = Spannable.Factory.getInstance().newSpannable(title);
				// 0xFFFFFF00 is opaque yellow in ARGB.
				spanText.setSpan(new BackgroundColorSpan(0xFFFFFF00),
							startLoc,
							startLoc + m_searchText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ieTitleTV.setText(spanText,TextView.BufferType.SPANNABLE);
				spanSet = true;
			}
		}
		if(!spanSet){
			ieTitleTV.setText(title);
		}
		Log.i("jjj","position: "+position+", "+title);
		String parentName = ie.getParentName();
		// The parent-name view is hidden for entries that have none, so a recycled row does not
		// show stale text.
		if (parentName != null) {
			ieParentNameTV.setVisibility(View.VISIBLE);
			ieParentNameTV.setText(parentName);
		} else {
			ieParentNameTV.setVisibility(View.GONE);
		}	
		
		return layout;
	}
	
	public void setResults(ArrayList<IndexEntry> resultSet, String searchText) {
		// Copies the entries into the model's own list, so later changes to the caller's list do
		// not affect the rows; an empty search text is stored as null so nothing is highlighted.
		results.clear();
		results.addAll(resultSet);
		// highlight only results containing entire search text
		m_searchText = (searchText != null && searchText.length() == 0? null : searchText);
	}
}
