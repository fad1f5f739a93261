/*
 * Backs a list view of saved records, keeping them in display order with one row per URL. The
 * ordered `urls` list sets row positions, and the `recs` map looks up each URL's record, so both
 * must be changed together. The two `setRecs` overloads, `addRecord`, `remove`, `removeAt` and
 * `removeAll` all keep that pairing. `getView` draws the selected position with a different
 * background and white text, so callers set `curSelectedItem` before the list redraws.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class RecordListModel extends ListModel
{
	/**
	 * Maps each URL to its record; a record whose URL already exists replaces the earlier entry
	 * here, while `urls` still gains another position.
	 */
	private HashMap<String, Record> recs = new HashMap<String, Record> ();
	private LinkedList<String> urls = new LinkedList<String> ();
	private Activity activity;
	
	/**
	 * Starts at -1, which matches no position, so no row is drawn as selected until
	 * `setCurSelectedItem` is called.
	 */
	protected int curSelectedItem = -1;
	
	public RecordListModel (Activity activ)
	{
		activity = activ;
	}
	
	public void setRecs (RecordDB db)
	{
		// Replaces the whole contents with every record the database returns, in the order it
		// returns them.
		ArrayList<Record> al = db.getAllRecords (activity, null);
		urls.clear ();
		recs.clear ();
		for (Record r : al)
		{
			String url = r.getUrl ();
			urls.add (url);
			recs.put (url, r);
		}
	}
	
	/**
	 * Unlike the database overload, this appends to the current contents without clearing them
	 * first, and it expects every element to be a `Record`.
	 */
	public void setRecs (ArrayList<Parcelable> recs)
	{
		for (Parcelable p : recs)
		{
			Record r = (Record) p;
			String url = r.getUrl ();
			urls.add (url);
			this.recs.put (url, r);
		}
	}

	@Override
	public int getCount ()
	{
		return urls.size ();
	}

	@Override
	public Object getItem (int position)
	{
		Object item = null;
		try
		{
			// An invalid position makes `urls.get` throw; the exception is logged and the method
			// returns null instead of propagating.
			item = recs.get (urls.get (position));
		} catch (Exception e)
		{
			Log.i ("ub", "RecordListModel:getItem() exception: " + e.toString ());
		}
		return item;
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		Record r = (Record) getItem (position);
		// Reuses `convertView` through the base class helper, so each field set below must be set
		// on every call to overwrite values left from a recycled row.
		RelativeLayout layout = getRelativeLayout (activity, convertView, R.layout.record_list_item_rl);
		ImageView iv = (ImageView) layout.findViewById (R.id.record_list_item_iv);
		TextView tv = (TextView) layout.findViewById (R.id.record_list_item_tv);
		RelativeLayout itemLayout = (RelativeLayout) layout.findViewById (R.id.record_list_item_rl);
		
        itemLayout.setBackgroundResource( 
        		position == curSelectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad );
        
        tv.setTextColor (position == curSelectedItem ? 0xffffffff : 0xff000000);
        CatImageCache.getCatImageCache ().getCatIcon (activity, r.getCategory (activity), iv, false);
		tv.setText (r.getTitle (activity));

		return layout;
	}

	public void setCurSelectedItem (int position)
	{
		curSelectedItem = position;
	}

	/**
	 * Rejects null and any record `isSameAs` reports as already present, returning false;
	 * otherwise appends it at the end and returns true.
	 */
	public boolean addRecord (Record newRec)
	{
		if (newRec != null)
		{
			for (String url : urls)
			{
				Record rec = recs.get (url);
				if (rec.isSameAs (newRec))
					return false;
			}
	
			String url = newRec.getUrl ();
			urls.add  (url);
			recs.put (url, newRec);
			return true;
		}
		return false;
	}

	/**
	 * Tracks the index alongside the URL so the matching position can be removed from `urls` and
	 * its URL removed from `recs`; it returns right after removing, so the loop never continues
	 * over the changed list.
	 */
	public boolean remove (Record r)
	{
		int i = 0;
		for (String url : urls)
		{
			if (r.isSameAs (recs.get (url)))
			{
				recs.remove (urls.remove (i));
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Returns false for an index outside the list instead of throwing.
	 */
	protected boolean removeAt (int i)
	{
		boolean removed = false;
		try
		{
			recs.remove (urls.remove (i));
			removed = true;
		} catch (IndexOutOfBoundsException ioobe)
		{}
		return removed;
	}
	
	protected void removeAll ()
	{
		urls.clear ();
		recs.clear ();
	}

	public Context getContext ()
	{
		return activity;
	}

	public void printRecs ()
	{
		for (String url : urls)
		{
			Record rec = recs.get (url); 
			Log.i ("jjj", "rec: " + rec.getTitle (activity) + ", " + rec.getTime ());
		}
	}
}
