package com.quanetix.android.model;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Base adapter for category lists. Subclasses fill cats through initCats, and cats holds
 * categories in display order after sorting.
 */
public abstract class CategoryListModel extends ListModel {
	protected ArrayList<Category> cats = new ArrayList<Category>();
    
	protected UBActivity activity;
	/**
	 * Static, so it is shared by every instance. The constructor overwrites it from UBActivity,
	 * and collectCats reads it to decide whether poem-of-the-day web categories are added.
	 */
	private static boolean tabMode = false;
	
	/**
	 * Builds the format "%03d", so the sort positions from the SRT list are zero-padded to three
	 * digits, e.g. 7 becomes "007". Padding keeps the string order equal to the numeric order up
	 * to 999.
	 */
	private static final String format = String.format("%%0%dd", 3);
	
    public CategoryListModel(UBActivity activity) {
        this.activity = activity;
        tabMode = UBActivity.getTabMode();
    }
    
	protected void initCats(boolean tabMode) {
        collectCats(cats, activity);
        
        // get a list of all the category names in the language's preferred sort order
        // so we can display categories in a nice order with the client specific categories first and then the
        // predefined categories in a specific order which can be different in each language
        // and finally all the remaining additional categories in alpha order.
        // When sorting the category lists, we actually base the compare on the category name prefixed
        // with a position value so we can specify where the categories should appear.
        final HashMap<String,Integer> srtCats = new HashMap<String,Integer>();
        ResourceDB resDB = ResourceDB.getResourceDB(activity);
        ResourceRec srtRec = resDB.getResourceByType(activity, "SRT");
        if (srtRec != null) {
    	    StringTokenizer tokens = new StringTokenizer(srtRec.getExtra(),"^");
        	// The positions start at 2 so they sort after favorites (000) and notes (001). A
        	// listed category at position 3 would share the "*003" prefix with MEDLINE search and
        	// then tie-break on its name.
        	int i=2; // 0 = favorites, 1 = notes, 2 = first category on list
        	while(tokens.hasMoreTokens())
        	      srtCats.put(tokens.nextToken(),  i++);
        }
        
        // Favorites and History are only added when at least one real category was collected. The
        // History check runs after Favorites is added, so it sees a non-empty list whenever
        // Favorites was added.
        if (!tabMode && cats.size() > 0) cats.add(new FavoritesCategory(activity));
        if (!tabMode && UBActivity.hasNotesResource(activity)) cats.add(new NotesCategory(activity));
        if (!tabMode && cats.size() > 0) cats.add(new HistoryCategory(activity));
        Collections.sort(cats, new Comparator<Category>() {
			public int compare(Category cat1, Category cat2) {
				String cat1Name = cat1.getName();
				String cat2Name = cat2.getName();
				
				// The "*" prefix sorts ahead of letters, so prefixed categories come first in
				// position order. History gets "zzz" to push it toward the end. Unlisted
				// categories keep their plain name and sort alphabetically with the rest.
				cat1Name = alterSortString(cat1Name, cat1);
				cat2Name = alterSortString(cat2Name, cat2);
				
				return cat1Name.compareToIgnoreCase(cat2Name);
			}

			private String alterSortString(String s, Category cat) {
				boolean isFavorite = (cat instanceof FavoritesCategory);
				boolean isHistory = (cat instanceof HistoryCategory);
				boolean isForuCategory = (cat instanceof ForuCategory);
				// ForuCategory is checked separately and excluded here, so a ForuCategory that is
				// also a MedlineCategory does not get the MEDLINE prefix.
				boolean isMedlineSearch = (cat instanceof MedlineCategory) && !isForuCategory;
				boolean isNotes = (cat instanceof NotesCategory);

				if (isFavorite)
    				s = "*000" + s;
				else if (isNotes)
    				s = "*001" + s;
				else if (isHistory)
					s = "zzz" + s;
				else if (isMedlineSearch)
					s = "*003" + s;
				else if (srtCats != null) {
					// The lookup uses the exact category name as the key, so a name that differs
					// in case or spacing from the SRT token gets no position.
					Integer i = srtCats.get(s);
					if (i != null)
						s = "*"+String.format(format, i)+s;
				}						
				return s;
			}
        		});
	}
	
	public int getNumCats() { return cats.size(); }

	public long getItemId(int position) {
	    return (long) position;
	}
	
	/**
	 * Collects the listModel items from the database and returns the number of categories
	 * collected, not including MEDLINE, FORU, FCD, and non-DB categories like Notes, Fav, History.
	 */
	public static int collectCats(ArrayList<Category> cats, Context context) {
		// The return value counts only categories added before the MEDLINE/FORU/FCD entries are
		// appended. Callers can use it to tell database categories from the fixed extras.
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		PropsLoader ubProps = PropsLoader.getProperties(context);
		String custID = (ubProps == null) ? null : ubProps.getCustomerKey();
		
		if (custID != null && custID.length() > 0) {
		    ArrayList<Integer> rIDs = new ArrayList<Integer>();
		    resDB.getResIdsByTypeExtra("ICL", null, rIDs);
			for (int resId : rIDs) {
				// getResourceByID is dereferenced without a null check, so every ICL id must
				// resolve to a record with non-null extra. Only poem-of-the-day entries become
				// WebCategory, and only outside tab mode.
				if (isPoemOfTheDay(ResourceDB.getResourceDB(context).getResourceByID(context, resId).getExtra()) && !tabMode)
					cats.add(new WebCategory(context, resId, custID));
			}
		}

		CategoriesDB.getCategoriesDB(context).collectListModelItems(context, cats, true);
		int numActualCats = cats.size();
		
		ResourceRec mlcRR = resDB.getResourceByType(context, "MLC");
		if (mlcRR != null)
			cats.add(new MedlineCategory(context));

		ResourceRec fruRR = resDB.getResourceByType(context, "FRU");
		if (fruRR != null)
			cats.add(new ForuCategory(context, fruRR, ForuCategory.ForuCatType.foru_feed));
		ResourceRec jnlRR = resDB.getResourceByType(context, "JNL");
		if (jnlRR != null)
			cats.add(new ForuCategory(context, jnlRR, ForuCategory.ForuCatType.foru_journals));
		
		ResourceRec fcdRR = resDB.getResourceByType(context, "FCD");
		if (fcdRR != null)
			cats.add(new GraspCategory(context, fcdRR));
		
		return numActualCats;
	}

	private static boolean isPoemOfTheDay(String s) {
		return s.contains("poemoftheday");
	}

	/**
	 * The list is cleared first because initCats appends to cats.
	 */
	public void refresh(boolean tabMode) {
		cats.clear();
		initCats(tabMode);
		
		// Both notifications are sent: invalidated marks the old data as no longer valid, and
		// changed, sent after it, lets the attached views show the new list.
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

}
