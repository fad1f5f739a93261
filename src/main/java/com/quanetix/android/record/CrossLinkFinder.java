package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Finds cross-links from a record to records in other categories, using every LNK resource loaded
 * once when the singleton is built.
 */
public class CrossLinkFinder
{
	private ArrayList<ResourceRec> linkrecs = new ArrayList<ResourceRec>();
	
	public static class LinkGroup
	{
		public String catName;
		public SparseIntArray ids;
		
		public LinkGroup(String catName)
		{
			this.catName = catName;
			this.ids = new SparseIntArray();
		}
	}

    private CrossLinkFinder(Context context)
    {
        // LNK resources are read only here, so resources added later are not seen until a new
        // instance exists.
        ResourceDB.getResourceDB(context).getResourcesByType(context, "LNK", linkrecs, true);
    }
	
	private static CrossLinkFinder instance = null;
	/**
	 * Get an instance of CrossLinkFinder.  It operates as a singleton.
	 * @param context the context.
	 * @return the shared CrossLinkFinder.
	 */
	public static CrossLinkFinder getCrossLinkFinder(Context context)
	{
		// Not synchronized; the first caller's context is kept for the life of the process.
		if (instance == null)
			instance = new CrossLinkFinder(context);
		return instance;
	}

	/** Drops the singleton, so the LNK resources are read again (after a sync). */
	public static void resetInstance()
	{
		instance = null;
	}

	/**
	 * Get a list of links for a specified code/location
	 * @param code the code to get links for.
	 * @param links the list of IndexRecords added to.
	 * @param quick if true, this just checks to see if any links exist.
	 * @param context the context.
	 * @param dbname the name of the current category.
	 * @return true if links exist for the specified id.
	 */
	public boolean getLinks(int code, ArrayList<IndexRecord> links, boolean quick, Context context, String dbname)
	{
		// With no LNK resources the result is always false and the list is left untouched.
		int size = linkrecs.size();
		if (size != 0)
		{
            ResourceDB resDB = ResourceDB.getResourceDB(context);
			ArrayList<LinkGroup> linkGroups = new ArrayList<LinkGroup>();
			for (int i = 0; i < size; i++)
			{
				ResourceRec resRec = linkrecs.get(i);				
				CrossLinkRec rec = new CrossLinkRec(resRec);
				boolean foundSome = false;
				try
				{
					// Each LNK resource adds its own LinkGroup to linkGroups, even when it finds
					// no match.
					foundSome = rec.getLinks(context, code, resDB, linkGroups, dbname, quick);
				}
				catch (ArrayIndexOutOfBoundsException e)  // in case we get a corrupt resource
				{
					// A corrupt resource is logged and skipped so the remaining resources are
					// still searched.
					Log.e("crosslinks", "Possibly corrupt LNK resource, id=" + resRec.getRID() + ", extra=" + resRec.getExtra());
				}
				if (foundSome && quick)
				{
					return true;	// if we're just checking to see if any links exist,
									// and we found some, then we're done.
				}
			}
			if (!quick)
			{
	            for (LinkGroup lg : linkGroups)
	            	links.addAll(CategoriesDB.getCategoriesDB(context).findIndexRecords(context, lg.catName, lg.ids));
	            // Sorting covers the whole list, including any entries the caller put in before.
	            Collections.sort(links, new Comparator<IndexRecord>() { 
	                public int compare(IndexRecord item1, IndexRecord item2) 
	                { 
	                    String item1Name = item1.getTitle(context);  
	                    String item2Name = item2.getTitle(context); 
	                    if (item1Name != null && item2Name != null)
	                        return item1Name.compareToIgnoreCase(item2Name);
	                    // Entries with a null title sort after all titled entries.
	                    if (item1Name == null)
	                        return (item2Name == null) ? 0 : 1;
	                    return -1;
	                } 
	            });
	            return (links.size() > 0);
			}
		}
		return false;
	}
	
}
