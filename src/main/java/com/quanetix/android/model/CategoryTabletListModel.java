/*
 * Feeds the tablet category list, where each position maps straight onto the inherited category
 * list. That list is built in tab mode, so no Favorites, Notes or History rows are added. Rows are
 * enabled only for clickable categories. getView fills a reused layout with the category's badge,
 * icon and name, taking ForU badge counts from the shared ForuProfile, whose listener triggers
 * notifyDataSetChanged.
 */
package com.quanetix.android.model;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

public class CategoryTabletListModel extends CategoryListModel {
    /**
     * Field initializers run after the super constructor, so activity is already set when the
     * categories database is looked up.
     */
    private CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
    
    private ForuProfile foruProfile;

    public CategoryTabletListModel(UBActivity activity) {
    	super(activity);
        foruProfile = ForuProfile.getInstance(activity);
		// Registered before initCats fills the list. A profile change redraws the rows, so the
		// badges are refreshed.
		foruProfile.addListener(CategoryTabletListModel.class.getName(), new ForuProfile.ForuProfileChangedListener() {
			public void onForuProfileChanged(int feedId, int feedCount) {
				notifyDataSetChanged();
			}
		});
        
        // In tab mode, initCats sorts the collected categories without adding Favorites, Notes or
        // History.
        initCats(true);
		
    }

    /**
     * Lets us disable items that are not clickable
     */
    @Override
    public boolean areAllItemsEnabled () {
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	Object c = getItem(position);
    	return (c instanceof Category) && ((Category)c).getIsClickable(); 
    }
    
    public int getCount() {
        return cats.size();
    }

    public Object getItem(int position) {
        return cats.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	Category cat = cats.get(position);
        LinearLayout ll = getLinearLayout(activity, convertView, R.layout.cat_item_fl);
		
        TextView tvBadge = (TextView) ll.findViewById(R.id.badge);

        // apply badge
        int catCode = cdb.getCatCode(cat.getName());
        BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
		if (cat instanceof ForuCategory) {
		    if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_journals){
				// The journals badge is made visible and shows the profile's total updated ForU
				// count.
				tvBadge.setVisibility(View.VISIBLE);
				int count = foruProfile.getTotalUpdatedForU();
		    	Log.i("foru", "tablet list model journals count: " + count);
		    	bpl.applyBadgeSearchFeed(tvBadge, count);
		    } else if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_feed) {
		    	// The feed badge is driven by the profile's timeline update value rather than by a
		    	// count.
		    	bpl.applyBadgeForu(tvBadge, foruProfile.getTimelineUpdated());
		    }
		} else 
			bpl.applyBadge(tvBadge, catCode, activity);

		// apply listModel item name and icon
        ImageView iv = (ImageView) ll.findViewById(R.id.icon_iv);
        TextView tv = (TextView) ll.findViewById(R.id.tv);

        // set the listModel item icon and name
        CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, true);
        tv.setText(cat.getName());  
        
	    return ll;
    }
}
