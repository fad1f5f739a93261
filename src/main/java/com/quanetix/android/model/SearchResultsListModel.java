/*
 * Backs a list view of search results. `setResults` replaces the held results with a copy of the
 * given list. Each row shows the result's category icon, looked up through `CategoriesDB` by
 * category code, along with its title and a snippet line. The two arrow icons in the shared row
 * layout are always hidden.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

public class SearchResultsListModel extends ListModel
{
	private ArrayList<SearchResult> results = new ArrayList<SearchResult> ();
	private String searchText = null;
	
	private Activity activity;
	private CategoriesDB catsDB;
	
	public SearchResultsListModel (Activity activ)
	{
		activity = activ;
		catsDB = CategoriesDB.getCategoriesDB (activity);
	}
	
	@Override
	public int getCount ()
	{
		return results.size ();
	}

	@Override
	public Object getItem (int position)
	{
		Object o = null;
		// Positions at or beyond the end are logged and return null rather than throwing.
		if (position >= results.size ())
			Log.e ("ub", "SearchResultsListModel.getItem out of bounds, results.size: " + results.size () + " position: " + position);
		else
			o = results.get (position);
		return o;
	}

	@Override
	public long getItemId (int position)
	{
		return position;		
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		SearchResult sr = (SearchResult) getItem (position);
		
		RelativeLayout layout = getRelativeLayout (activity, convertView, R.layout.search_result_list_item_rl);
		
		ImageView iva = (ImageView) layout.findViewById (R.id.record_list_item_iv_arrow);
		ImageView ivba = (ImageView) layout.findViewById (R.id.record_list_item_iv_back_arrow);
		ImageView rli = (ImageView) layout.findViewById (R.id.record_list_item_iv);

		// The row layout is reused from `convertView`, so visibility is set explicitly on every
		// call so that no state from a previous use remains.
		iva.setVisibility (View.GONE);
		ivba.setVisibility (View.GONE);
		rli.setVisibility (View.VISIBLE);

		TextView titleTV = (TextView) layout.findViewById (R.id.title_tv);
		TextView snippetTV = (TextView) layout.findViewById (R.id.parent_name_tv);
		
		// The category is resolved from the result's category code on each bind, and the cache
		// then loads that category's icon into the row's image view.
		CatImageCache.getCatImageCache ().getCatIcon (activity, catsDB.getCategory (activity, sr.getCatCode ()), rli, false);
		
		String title = sr.getTitle ();
		titleTV.setText (title); 
		// The snippet view is made visible explicitly, since a recycled layout may have hidden it.
		snippetTV.setVisibility (View.VISIBLE);
		snippetTV.setText (sr.getSnippet ());

		return layout;
	}

	public void setResults (ArrayList<SearchResult> resultSet)
	{
		results.clear ();
		// Copies the elements instead of keeping the caller's list, so later changes to
		// `resultSet` do not reach this model.
		results.addAll (resultSet);
		searchText = searchText != null && searchText.length () == 0 ? null : searchText;
	}
}
