/*
 * Builds the list behind the favorites screen. It merges MEDLINE savables, when MEDLINE is
 * enabled, with record favorites from FavoritesDB, then sorts the whole list newest first. refresh
 * replaces the list each time, and getList returns that list itself, so callers hold it until the
 * next refresh.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.savables.FavoritesFilterListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoritesMedlineDB
{
	private ArrayList<FavMedRecord> list;
	private FavoritesDB fdb;
    private Context context;
	/**
	 * Read once in the constructor, so enabling MEDLINE later takes a new instance.
	 */
	private boolean hasMDB = false;

	public FavoritesMedlineDB(Context context)
	{
        this.context = context;
		MedlineCategory mc = new MedlineCategory(context);
		if (mc.getMedlineEnabled())
			hasMDB = true;
		fdb = new FavoritesDB(context);
		refresh(null, null);

	}
	
    public void refresh(FavoritesFilterListAdapter.FilterType filterType, String filterTag)
    {
        // medline items and record favorites are merged into one list, sorted by date.
        list = new ArrayList<FavMedRecord>();
		if (hasMDB)
		{
            ArrayList<MedlineDBSavable> savables = new ArrayList<MedlineDBSavable>();
            MedlineDB.getDB(context).getSavables(savables, true, filterType, filterTag);
            for (int i = 0; i < savables.size(); i++)
            {
                FavMedRecord fmr = new FavMedRecord(context, savables.get(i));
                // Only saved searches get an updated count, looked up in ForuProfile by the
                // search's parameter string; other savables keep zero.
                if (savables.get(i).getSavableType() == MedlineDB.SavableType.search)
                {
                    String paramsStr = fmr.getMedlineSavable().getParamsString();
                    int count = ForuProfile.getInstance(context).getCountByDescription(paramsStr);
                    fmr.setUpdatedCount(count);
                }
                list.add(fmr);
            }
    	}

        // don't add in any favorites if a medline-only filter is applied
        if (filterType != FavoritesFilterListAdapter.FilterType.citations_only
                && filterType != FavoritesFilterListAdapter.FilterType.searches_only)
		{
	        // A null filterType includes record favorites; only the citations-only and
	        // searches-only filters leave them out. filterTag is passed to both sources.
	        ArrayList<Record> r = fdb.getAllRecords(context, filterTag);
            Log.i("jjj", "favs/medline initView() - number of saved records: " + r.size());
	        for (int i = 0; i < r.size(); i++)
	        	list.add(new FavMedRecord(context, r.get(i)));
		}
        // compareDateTo puts later times first, so MEDLINE and record items interleave by date.
        Collections.sort(list, new Comparator<FavMedRecord>()
        {
            public int compare(FavMedRecord f1, FavMedRecord f2)
            {
               return f1.compareDateTo(f2);
            }
        });
    }

    public int size()
    {
    	return list.size();
    }

    public ArrayList<FavMedRecord> getList()
    {
    	return list;
    }
    
    public ArrayList<String> getAllTags()
    {
    	// Returns a fresh list of the record-favorite tags only; MEDLINE tags are not included.
    	ArrayList<String> allTags = new ArrayList<String>();
    	allTags.addAll(fdb.getAllTags());
    	return allTags;
    }
}
