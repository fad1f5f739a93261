/*
 * Wraps a category ListView in a SwipeRefreshLayout and fills it from a category list model, or
 * hides the list when there is nothing to show. The first constructor finds the list in the
 * activity and adds an empty FrameLayout as placeholder. The second wraps a given view group and
 * passes no placeholder. Tapping a category clears its badge and forwards the Category to the
 * caller's handler.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

public class CatsView extends SwipeRefreshLayout {
	/**
	 * Tells callers whether the list was shown. It is set once, in init.
	 */
	private boolean hasContent = true;
	private CategoryListModel clm;
	public CatsView(SwipeRefreshLayout swipeLayout, UBActivity activity, Handler catHandler){
		super(activity);
		// The list is looked up in the activity's own layout. Only the empty frame is added as a
		// child of this layout.
		ListView catsLV = (ListView)activity.findViewById(R.id.cats_lv);
		FrameLayout noCatsFL = new FrameLayout(activity);
		addView(noCatsFL, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init(activity,catHandler,catsLV,noCatsFL);
	}
	public CatsView(UBActivity activity, Handler catHandler, ViewGroup vg, int lvResId) {
		super(activity);
		ListView catsLV = (ListView)vg.findViewById(lvResId);
		addView(vg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init(activity, catHandler, catsLV, null);
	}
	private void init(UBActivity activity, final Handler catHandler, ListView catsLV, FrameLayout noCatsFL){
		final Context c = activity;
		// The placeholder's presence picks the model: the main list model when there is a
		// placeholder, the plain list model when there is none.
		clm = noCatsFL != null ? new CategoryNonTabletMainListModel(activity) : new CategoryNonTabletListModel(activity);
    	// The empty state needs a placeholder. With no categories or no customer key, the list is
    	// hidden and the emptied frame is shown. A view built by the second constructor always
    	// takes the list branch.
    	if((clm.getNumCats() == 0 || !PropsLoader.getProperties(activity).containsCustomerKey()) && noCatsFL != null) { 
    		Log.i("ub", "clm num cats: " + clm.getNumCats());
    		Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(activity).containsCustomerKey());
    		Log.i("ub", "noCatsFL: " + (noCatsFL == null ? "null" : "not null"));
    		noCatsFL.setVisibility(View.VISIBLE);
    		noCatsFL.removeAllViews();
    		catsLV.setVisibility(View.GONE);
    		hasContent = false;
    	} else {
    		if(noCatsFL != null) noCatsFL.setVisibility(View.GONE);
    		hasContent = true;
    		final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
    		catsLV.setVisibility(View.VISIBLE);
    		catsLV.setAdapter(clm);
    		catsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> av, View v, int position,long arg3) {
    				// Taps are ignored when no handler was given.
    				if(catHandler != null) {
	    				Category cat = (Category)clm.getItem(position);
	    				TextView tvBadge = ((TextView)v.findViewById(R.id.badge));
	    				// Favorites and ForuCategory entries keep their badges on tap. All other
	    				// categories hide theirs at once.
	    				if(tvBadge != null && !(cat instanceof FavoritesCategory) && !(cat instanceof ForuCategory)) tvBadge.setVisibility(View.GONE);
	    				// A ForuCategory of type foru_feed hides its badge and clears the
	    				// profile's timeline-updated flag.
	    				if(cat instanceof ForuCategory && ((ForuCategory)cat).getForuType() == ForuCategory.ForuCatType.foru_feed) { tvBadge.setVisibility(View.GONE); ForuProfile.getInstance(c).setTimelineUpdated(false); }
	    				// The stored badge entry is keyed by the category code, looked up by
	    				// category name and turned into a string.
	    				BadgePropsLoader.getProperties(c).removeProperty(categoriesDB.getCatCode(cat.getName()) + "", c);
	    				// The Category itself goes to the handler in msg.obj. The what and arg
	    				// fields are left at zero.
	    				Message msg = new Message();
	    				msg.obj = cat;
	    				catHandler.sendMessage(msg);
    				}
    			}});
    	}
		
	}
	public boolean getHasContent() { return hasContent; }
	@Override
    public boolean canChildScrollUp() { return true;} 
	/**
	 * The first call makes the list redraw with current data, and the second marks the data as
	 * invalid.
	 */
	public void invalidateCatsListModel() { clm.notifyDataSetChanged(); clm.notifyDataSetInvalidated(); }
}
