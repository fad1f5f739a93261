/*
 * Backs a list of suggested search words. `setResults` replaces the held words with a copy of the
 * given list. For a word marked clickable, the row shows a search icon and a populate button that
 * copies the word into the attached `EditText` and puts the cursor at the end. Until `setEditText`
 * is called, that button does nothing.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

public class SuggestionsListModel extends ListModel
{
	private ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord> ();
	private String searchText = null;
	
	private Activity activity;
	private EditText editText;

	public SuggestionsListModel (Activity activ)
	{
		activity = activ;
		// Stays null until `setEditText` is called; the click handler checks for null before using
		// it.
		editText = null;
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
		final SuggestedWord sw = (SuggestedWord) getItem (position);
		
		RelativeLayout layout = getRelativeLayout (activity, convertView, R.layout.suggestion_result_list_item_rl);
		
		ImageView ivs = (ImageView) layout.findViewById (R.id.record_list_item_iv_search);
		ImageView rlps = (ImageView) layout.findViewById (R.id.record_list_populate_search);

		// Visibility is set in both branches, because a recycled row may come from a word with the
		// other clickable state.
		if (sw.isClickable ())
		{
			ivs.setVisibility (View.VISIBLE);
			rlps.setVisibility (View.VISIBLE);
			// A new listener is set on each bind, replacing any left on a recycled row, so it
			// always copies the word for this position.
			rlps.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					if (editText != null)
					{
						editText.setText (sw.getWord ());
						// Moves the cursor to the end of the copied word, so further typing
						// extends it.
						editText.setSelection (editText.getText ().length ());						
					}
				}
			});
		}
		else
		{
			ivs.setVisibility (View.GONE);
			rlps.setVisibility (View.GONE);
		}

		TextView titleTV = (TextView) layout.findViewById (R.id.suggest_tv);
		titleTV.setText (sw.getWord ());

		return layout;
	}

	public void setEditText (EditText t)
	{
		editText = t;
	}
	
	public void setResults (ArrayList<SuggestedWord> resultSet)
	{
		results.clear ();
		// Copies the elements, so later changes to `resultSet` do not reach this model.
		results.addAll (resultSet);
		searchText = searchText != null && searchText.length () == 0 ? null : searchText;
	}
}
