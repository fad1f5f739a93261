/*
 * Pages two fixed tabs, interactions by significance and by drug name, whose fragments are created
 * once in the constructor and returned from getItem. Tab titles come from string resources, and
 * their count sets the page count, two. refreshAll, refreshWithSingle and scrollToTop each pass
 * the call on to both fragments, so both lists stay in step.
 */
package com.quanetix.android.dif;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;

import com.quanetix.android.R;

import java.util.ArrayList;

public class InteractionsFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Page positions match the order in which the titles are added in the constructor.
	 */
	private final int INTERACTION_SIGNIFICANCE  = 0;
	private final int INTERACTION_DRUG_NAME     = 1;
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private InteractionSignificanceFragment interactionSignificanceFragment;
    private InteractionNameFragment interactionNameFragment;
    
    public InteractionsFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Created eagerly so the pass-through methods reach the same instances getItem hands out.
        interactionSignificanceFragment = new InteractionSignificanceFragment();
        interactionNameFragment = new InteractionNameFragment();
        tabTitles.add(context.getString(R.string.dif_interactions_significance));
        tabTitles.add(context.getString(R.string.dif_interactions_drug_name));
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
    	// The plain title is wrapped in a SpannableStringBuilder, so the tab gets a spannable
    	// CharSequence.
    	SpannableStringBuilder sb = new SpannableStringBuilder(tabTitles.get(position));
    	return sb;
    }
    
    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case INTERACTION_SIGNIFICANCE:
            return interactionSignificanceFragment;
        case INTERACTION_DRUG_NAME:
            return interactionNameFragment;
        // Any position other than 0 or 1 falls back to the significance page.
        default:
            return interactionSignificanceFragment;
        }    		            
    }
	
    public void refreshAll() {
    	interactionSignificanceFragment.refresh();
    	interactionNameFragment.refresh();
    }
    
    /**
     * The significance fragment is updated before the name fragment, each with the same drug and
     * handlers.
     */
    public void refreshWithSingle(Drug drug, Handler refreshInteractionBanner, Handler postShowSingleHandler) {
    	interactionSignificanceFragment.refreshWithSingle(drug, refreshInteractionBanner, postShowSingleHandler);
    	interactionNameFragment.refreshWithSingle(drug, refreshInteractionBanner, postShowSingleHandler);
    }
    
    public void scrollToTop() {
    	interactionSignificanceFragment.scrollToTop();
    	interactionNameFragment.scrollToTop();
    }       
}
