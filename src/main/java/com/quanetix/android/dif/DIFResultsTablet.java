/*
 * A flipper holding four children in a fixed order: interactions, effects and duplicates, the
 * about page and an empty-interactions message, at the indexes the constants name. The
 * interactions and effects views are taken from the DIFView, and the interactions view is pointed
 * back at this flipper so its banner clicks can switch children here. Which child shows depends on
 * the number of selected drugs and on the effect, duplicate and interaction counts.
 */
package com.quanetix.android.dif;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class DIFResultsTablet extends ViewFlipper {
	
	/**
	 * Each index has to match the order of the addView calls in the constructor; reordering either
	 * breaks setDisplayedChild.
	 */
	private final int INTERACTIONS_VIEW_INDEX = 0;
	private final int EFFECTS_DUPES_VIEW_INDEX = 1;
	private final int ABOUT_VIEW_INDEX = 2;
	private final int EMPTY_INTERACTIONS_VIEW_INDEX = 3;
	
	private DIFEffectsView effectsView;
	private DIFInteractionsView interactionsView;
	private DIFActivity activity;
	private DIFSelectedDB selectedDB;
	private RelativeLayout emptyInteractionsView;
	
	public DIFResultsTablet(final DIFActivity activity, 
			DrugInteractionsCategory difCat,
			DIFView difView) 
	{
		super(activity);
		this.activity = activity;
		selectedDB = DIFSelectedDB.getInstance(activity);

		activity.getLayoutInflater().inflate(R.layout.dif_results_ll_tab, null);
		interactionsView = difView.getInteractionsView();
		interactionsView.setDIFResultsTablet(this);
		effectsView = difView.getEffectsView();
		emptyInteractionsView = (RelativeLayout) activity.getLayoutInflater()
                                	.inflate(R.layout.dif_empty_interactions_tab_ll, null);

		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(effectsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(getAboutView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(emptyInteractionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Check if we have selected drugs
		if(selectedDB.size() > 0)
		{
			setDisplayedChild(INTERACTIONS_VIEW_INDEX);
		} else {
			setDisplayedChild(ABOUT_VIEW_INDEX);
		}
	}
	
	public void refreshInteractions()
	{
    		UBAndroid app = (UBAndroid)activity.getApplication();
    		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view,
    				"", getClass().getSimpleName(), "");

        	interactionsView.refreshInteractionsList();
        	effectsView.refreshEffectsDupes();
	}
	
	public void tabletBannerClear()
	{
		interactionsView.tabletBannerClear(); 
	}
	
	public void refreshEffectsDupes()
	{
		effectsView.refreshEffectsDupes();
	}
	
	public void updateEffectsDupesBanner(Drug drug, int numInteractions, int numSelected)
	{
		// The empty message replaces the interactions child only when nothing at all was found and
		// at most one drug is selected.
		if(shouldShowEmptyInteractionsView(numSelected))
		{
			setDisplayedChild(EMPTY_INTERACTIONS_VIEW_INDEX);
		} else {
			setDisplayedChild(INTERACTIONS_VIEW_INDEX);
			interactionsView.updateEffectsDupesBanner(drug, numInteractions);
		}
	}
	
	public void showSingleInteractions(Drug drug)
	{
		UBAndroid app = (UBAndroid)activity.getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view,
				"", getClass().getSimpleName(), "");

		// The overlay stays visible until postShowSingleHandler receives its message, which also
		// switches back to the interactions child.
		interactionsView.showLoading();
		effectsView.refreshEffectsDupesSingle(drug);
		interactionsView.refreshInteractionsListWithSingle(drug, postShowSingleHandler);
	}
	
	private WebView getAboutView() {
		IndexRecord ir = new IndexRecord(new RecordUrl(activity.getAboutCode(), 0), null);
		ir.init(activity);
		
		String mime = "text/html";
		String encoding = "utf-8";
		
		WebView wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		// A null base URL means the HTML loads with no origin of its own to resolve relative links
		// against.
		wv.loadDataWithBaseURL(null, ir.getHTML(), mime, encoding, null);
		
		return wv;
	}
	
	private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			interactionsView.hideLoading();
			setDisplayedChild(INTERACTIONS_VIEW_INDEX);
			return true;
		}
	});
	
	/**
	 * The counts are read from the effects view and the activity at call time. For example, 1
	 * selected drug with 0 effects, 0 duplicates and 0 interactions returns true, while 2 selected
	 * drugs return false whatever the counts.
	 */
	private boolean shouldShowEmptyInteractionsView(int numSelected)
	{
		boolean show = true;
		if(effectsView.getEffectsSize() > 0){
			show = false;
		}
		if(effectsView.getDuplicateSize() > 0)
		{
			show = false;
		}
		if(activity.getNumInteractions() > 0)
		{
			show = false;
		}
		if(numSelected > 1)
		{
			show = false;
		}
		return show;
	}
}
