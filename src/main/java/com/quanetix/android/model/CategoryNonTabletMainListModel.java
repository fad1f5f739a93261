/*
 * Feeds the phone main screen's list. Row 0 is the application name, drawn as a banner image, and
 * every later row is one category from the inherited list. That list is built in non-tab mode, so
 * Favorites, Notes and History can be added and sorted in. getCount and getItem shift positions by
 * one to make room for the banner, isEnabled keeps the banner from being clicked, and getView
 * picks the banner or category layout from the item's type. Badge counts come from the shared
 * ForuProfile, whose change listener invalidates the list.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

public class CategoryNonTabletMainListModel extends CategoryListModel {
	private CategoriesDB cdb = null;
	private String appName;    // name of the application, used to position it as first listModel item on MainActivity
	/**
	 * Pixel size of the banner drawable, decoded once in the constructor at the screen density;
	 * getView uses it to scale the portrait banner.
	 */
	private int bannerWidth, bannerHeight;
	
    private Context context;
    
    private ForuProfile foruProfile;
    
    public CategoryNonTabletMainListModel(UBActivity activity) {
    	super(activity);
    	
        appName = activity.getString(R.string.app_name);
        // In non-tab mode, initCats adds Favorites and History when any category was collected and
        // Notes when the notes resource exists, then sorts them into place.
        initCats(false);
        cdb = CategoriesDB.getCategoriesDB(activity);
        context = activity;
        
        // find the dimensions of the banner graphic for later positioning
        BitmapFactory.Options o = new BitmapFactory.Options();
        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
        // Setting the target density makes the decoder scale the drawable for this screen, so the
        // stored width and height match the scaled bitmap rather than the raw file.
        o.inTargetDensity = dm.densityDpi;
        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.banner, o);
        bannerWidth = bmp.getWidth();
        bannerHeight = bmp.getHeight();

        foruProfile = ForuProfile.getInstance(activity);
		// The listener is registered under this class's name. Any profile change invalidates the
		// list, so badge counts are recomputed when rows are rebuilt.
		foruProfile.addListener(CategoryNonTabletMainListModel.class.getName(), new ForuProfile.ForuProfileChangedListener() {
			public void onForuProfileChanged(int feedId, int feedCount) {
				notifyDataSetInvalidated();
			}
		});
    }

    /**
     * Lets us disable the appName item being clicked on
     */
    @Override
    public boolean areAllItemsEnabled () {
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	Object c = getItem(position);
    	// Position 0 is the banner string, so it is never enabled. Category rows are enabled only
    	// when the category reports itself clickable.
    	return position > 0 && (c instanceof Category) && ((Category)c).getIsClickable(); 
    }
    
    public int getCount() {
        // One extra row for the banner at position 0.
        return cats.size() + 1;
    }

    public Object getItem(int position) {
        // Position n above 0 maps to cats index n - 1; for example, row 3 shows cats.get(2).
        return position == 0 ? appName : cats.get(position - 1);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.cat_main_list_item_rl);

        RelativeLayout listItemLL = (RelativeLayout) rl.findViewById(R.id.list_item_ll);
        RelativeLayout bannerRL = (RelativeLayout) rl.findViewById(R.id.banner_rl);
        TextView tvBadge = (TextView) rl.findViewById(R.id.badge);

        Object item = getItem(position);
        // convertView may be a recycled row of the other kind, so each branch sets the visibility
        // of both the banner and the category sections.
        if (item instanceof String) {
            listItemLL.setVisibility(View.GONE);
            bannerRL.setVisibility(View.VISIBLE);
            
            ImageView listItemBannerPortIV = (ImageView) bannerRL.findViewById(R.id.list_item_banner_port_iv);
            FrameLayout listItemBannerLandFL = (FrameLayout) bannerRL.findViewById(R.id.list_item_banner_land_fl);

            if (UBActivity.isLandscape(activity)) {
            	listItemBannerPortIV.setVisibility(View.GONE);
            	listItemBannerLandFL.setVisibility(View.VISIBLE);
            }
            else {
            	listItemBannerPortIV.setVisibility(View.VISIBLE);
            	listItemBannerLandFL.setVisibility(View.GONE);
            	// resize the ImageView to be as small as possible according to width
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listItemBannerPortIV.getLayoutParams();
                // Scales the height so the banner keeps its aspect ratio at full screen width.
                // Multiplying before dividing keeps integer precision: a 400x100 banner on a
                // 1080-pixel-wide screen gives 100 * 1080 / 400 = 270.
                int newBannerHeight = 
                	bannerHeight * UBActivity.getDisplayMetrics(activity).widthPixels / bannerWidth; // Get proportional height
                lp.height = newBannerHeight;
            }
        }
        else {
            listItemLL.setVisibility(View.VISIBLE);
            bannerRL.setVisibility(View.GONE);
            
            // update icon image and text
            ImageView iv = (ImageView) listItemLL.findViewById(R.id.list_item_image);
            TextView tv = (TextView) listItemLL.findViewById(R.id.list_item_text);
            
            Category cat = (Category) item;
            CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
            tv.setText(cat.getName());
            if (cat instanceof FavoritesCategory) {
            	// The Favorites badge shows the profile's total count of updated items for
            	// favorites.
            	int count = foruProfile.getTotalUpdatedForFavorites();
            	Log.i("jjj", "count for favs badge: " + count);
            	BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(tvBadge, count);
            } else if (cat instanceof ForuCategory) {
            	if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_journals) {
    				int count = foruProfile.getTotalUpdatedForU();
    				BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(tvBadge, count);
        	    } 
    			else if (((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_feed) {
    				BadgePropsLoader.getProperties(activity).applyBadgeForu(tvBadge, foruProfile.getTimelineUpdated());
        		} 
    			else {
            		// ForuCategory types other than journals and feed show no badge.
            		tvBadge.setVisibility(View.GONE);
            	}
            }
            else {
            	// Any other category gets a badge based on its category code, looked up by name in
            	// the categories database.
            	int catCode = cdb.getCatCode(cat.getName());
            	BadgePropsLoader.getProperties(activity).applyBadge(tvBadge, catCode, activity);
            }
        }
        
        return rl;
    }
}
