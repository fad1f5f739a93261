/*
 * A RelativeLayout that hosts the supplied DIFView, sized to fill it, while the one-argument
 * constructor leaves the container empty.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.medline.FavoritesListViewWrapper;

/**
 * Container that holds the DIF view for the search screen.
 */

public class DIFSearchContainer extends RelativeLayout {

	private DIFActivity					difActivity;
	private DrugInteractionsCategory	difCat;
	private DIFView						difView;
	private DIFDrugsView				drugsView;
    private FavoritesListViewWrapper favsListViewWrapper;
    
    public DIFSearchContainer(Context context) {
    		super(context);

    }
    
	/**
	 * Only difCat and difView are stored here, and difView is the single child, added with
	 * fill-parent params.
	 */
	public DIFSearchContainer(DIFActivity difActivity, 
		DrugInteractionsCategory difCat, DIFView difView) {
		super(difActivity);
		this.difCat = difCat;
		this.difView = difView;
		
		difActivity.getLayoutInflater();
		removeAllViews();
		addView(this.difView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
}
