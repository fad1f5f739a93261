/*
 * Presents the merged favorites and MEDLINE list as a list model. refreshFromDB asks
 * FavoritesMedlineDB to rebuild and takes its list, then builds a "#tag" line for each row and
 * invalidates observers. getView draws each row from that list and the tag map. One shared
 * instance is kept, and later getInstance calls replace its Activity. A ForuProfile listener
 * redraws rows when feed counts change.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;

public class FavoritesAndMedlineModel extends ListModel
{
	private static FavoritesAndMedlineModel instance = null;
	private ArrayList<FavMedRecord> fmRecList;
	private Activity act;
	private FavoritesMedlineDB fmdb;
    /**
     * Keyed by list position and built in the same order as fmRecList; rows with no checked tags
     * have no entry.
     */
    private SparseArray<String> tagsMap = new SparseArray<String>();

    public static FavoritesAndMedlineModel getInstance(Activity act)
    {
    	// Not synchronized; the singleton references the most recent Activity passed in.
    	if (instance == null)
    		instance = new FavoritesAndMedlineModel(act);
    	else if (act != null)
    		instance.act = act;
    	return instance;
    }

	public FavoritesAndMedlineModel(Activity activity)
	{
		super();
		act = activity;
		// act must be set before refreshFromDB, which hands it to TagDialogView, and fmdb must
		// exist before the refresh reads from it.
		fmdb = new FavoritesMedlineDB(act.getApplicationContext());
        refreshFromDB(null, null);
        // Registered with this class's name as its key. The callback only calls
        // notifyDataSetChanged, which redraws rows and their badge counts without rereading the
        // database.
        ForuProfile.getInstance(activity).addListener(
            FavoritesAndMedlineModel.class.getName(), new ForuProfile.ForuProfileChangedListener()
            {
            @Override
            public void onForuProfileChanged(int feedId, int feedCount)
            {
                notifyDataSetChanged();
            }
        });
	}

	public void setRecs(RecordDB db)
	{
	}

	@Override
	public int getCount()
	{
		return fmRecList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return fmRecList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return fmRecList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    RelativeLayout rl;
	    // Reuses a recycled row when one is supplied; it is cast on the assumption that it was
	    // inflated from the same RelativeLayout item layout.
	    if (convertView == null) {
	    	rl = (RelativeLayout)act.getLayoutInflater().inflate(R.layout.record_list_item_rl, null);
	    } else {
	    	rl = (RelativeLayout)convertView;
	    }

        FavMedRecord fmr = (FavMedRecord)getItem(position);
	    setListItemIcon(act, fmr, rl);
	    TextView tv = (TextView)rl.findViewById(R.id.record_list_item_tv);
	    tv.setText(fmr.getTitle());

	    // manage tags
	    TextView tagsTv = (TextView)rl.findViewById(R.id.tags_tv);
	    // Positions missing from the map default to an empty string, which hides the tags line.
	    String tagsString = tagsMap.get(position, "");
	    if (tagsString.length() > 0) {
	    	tagsTv.setVisibility(View.VISIBLE);
	        tagsTv.setText(tagsString);
	    } else {
	    	tagsTv.setVisibility(View.GONE);
	    }
		
	    return rl;
	}

    /**
     * Styles a row from whichever object the FavMedRecord wraps. A record gets its category icon,
     * with the badge and subtext hidden. A MEDLINE item always shows its subtext, and only a saved
     * search also shows the badge with its updated count.
     */
    public static void setListItemIcon(Activity act, FavMedRecord fmr, RelativeLayout rl)
    {
		Record rec = fmr.getRecord();
		MedlineDBSavable med = fmr.getMedlineSavable();
	    ImageView itemIV = (ImageView)rl.findViewById(R.id.record_list_item_iv);

        // updated indicator count: only shown for saved medline searches
        TextView tvBadge = (TextView) rl.findViewById(R.id.badge_feed);

        // subtext: only shown for medline items
        TextView tvSubtext = (TextView)rl.findViewById(R.id.record_subtext);

        // if rec has a value, this is not a medline savable.
		if (rec != null) {
            tvBadge.setVisibility(View.GONE);
            tvSubtext.setVisibility(View.GONE);
            CatImageCache.getCatImageCache().getCatIcon(act, rec.getCategory(act), itemIV, false);
		} else if (med != null) {
            // Looks up the same view as tvBadge.
            TextView tvBadgeFeed = (TextView) rl.findViewById(R.id.badge_feed);
            // we'll always show the subtext for medline items.
            tvSubtext.setVisibility(View.VISIBLE);

			if (med.getSavableType() == MedlineDB.SavableType.search) {
				itemIV.setImageResource(R.drawable.medl_favs_search_icon);

                // show updated indicator count only for search-stored items
                tvBadgeFeed.setVisibility(View.VISIBLE);
                BadgePropsLoader.getProperties(act).applyBadgeSearchFeed(tvBadgeFeed, fmr.getUpdatedCount());

                tvSubtext.setText(R.string.medl_search_subtext);
			} else { // citation
                tvBadgeFeed.setVisibility(View.GONE);
				itemIV.setImageResource(R.drawable.medl_favs_citation_icon);
				tvSubtext.setText(R.string.medl_citation_subtext);
			}
		}
    }
	
	public void refreshFromDB(FavoritesFilterListAdapter.FilterType filterType, String filterTag)
    {
        Log.i("SyncFavs", "favs and medline model db refreshing");
		fmdb.refresh(filterType, filterTag);
		fmRecList = fmdb.getList();

        // update tags
        tagsMap.clear();
        int fmrCtr = 0;
        for (FavMedRecord fmr : fmRecList)
        {
            ArrayList<String> allTags = new ArrayList<String>();
            // tagged is read index by index alongside allTags, so it must hold one flag per tag.
            ArrayList<Boolean> tagged = TagDialogView.getTagsForFavMedRec(act, fmr, allTags);
            if (allTags.size() > 0)
            {
                int tagCtr = 0;
                String tagsString = "";
                for (String tag : allTags)
                {
                    if (tagged.get(tagCtr))
                        tagsString += ("#" + tag + " ");
                    tagCtr++;
                }
                if (tagsString.length() > 0)
                {
                    // Trims the trailing space. For example, tags x, y and z flagged true, false
                    // and true build "#x #z ", which ends as "#x #z".
                    tagsString = tagsString.substring(0, tagsString.length() - 1);
                    tagsMap.put(fmrCtr, tagsString);
                }
            }
            fmrCtr++;
        }

		// Invalidated rather than changed, because both the list object and the tag map were
		// replaced.
		notifyDataSetInvalidated();
	}
	
	public ArrayList<String> getAllTags()
	{
		return fmdb.getAllTags();
	}
}
