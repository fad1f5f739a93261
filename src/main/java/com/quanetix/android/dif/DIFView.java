/*
 * A ViewFlipper that holds the drug-selection, interactions and effects screens, switches between
 * them, and passes refresh and banner calls on to those child views. In tab mode only the drug
 * view is added and no banner data is requested. Showing one drug's interactions happens in steps:
 * the drug view shows a loading state, the effects and interactions lists refresh for that drug,
 * and postShowSingleHandler later hides the loading state and flips to the interactions child.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * This determines which view is displayed, and contains instances of the various views.
 */
public class DIFView extends ViewFlipper {

	/**
	 * Child indices follow the order of the addView calls. In tab mode only index 0 exists.
	 */
	public static final int DRUGS_VIEW_DISPLAY 			= 0;
	public static final int INTERACTIONS_VIEW_DISPLAY 	= 1;
	public static final int EFFECTS_VIEW_DISPLAY 		= 2;

	private DIFActivity activity;
	private DIFDrugsView drugsView;
	private DIFInteractionsView interactionsView;
	private DIFEffectsView effectsView;
	private DrugInteractionsCategory category;


	public DIFView(DIFActivity activity, DrugInteractionsCategory category) {
		super(activity);
		this.activity = activity;
		this.category = category;
		drugsView = new DIFDrugsView(activity, category, this);
		interactionsView = new DIFInteractionsView(activity, this, null);
		effectsView = new DIFEffectsView(activity, category);
		

		// Handler(Callback) uses the looper of the thread running this constructor.
		// DIFDB.getBannerData sends the banner data here.
		Handler updateBannerHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Tab mode is checked again when the message arrives, not only when the request is
				// made.
				if(!DIFActivity.getTabMode()) {
					interactionsView.updateBanner(category, msg);
					drugsView.updateBanner(category, msg);
				}
				return true;
			}
		});

		// Request the banner details for the drug and interaction views.
		if(!DIFActivity.getTabMode()) {
			DIFDB.getBannerData(updateBannerHandler, activity);
		}

		addView(drugsView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		if(!DIFActivity.getTabMode()) {
			addView(interactionsView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			addView(effectsView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		
		// Always starts on the drug-selection screen.
		setDisplayedChild(DRUGS_VIEW_DISPLAY);
		
		//***********Set up Android Analytics**********//
		UBAndroid app = (UBAndroid) activity.getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugselection_view, "", getClass().getSimpleName(), "");
	}

	/**
	 * Slide animations are only set here, from goBack. Before goBack has run, the flip in
	 * postShowSingleHandler has no animation.
	 */
	private void setUpAnimations(Context context){
		setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
		setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
	}
	
	
	/**
	 * A field initializer runs before the constructor body, but messages only arrive after a
	 * refresh call made later, when drugsView and interactionsView are set.
	 */
	private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			drugsView.hideLoading();
			setDisplayedChild(INTERACTIONS_VIEW_DISPLAY);
			// The action bar is updated again after the flip, so it follows the interactions
			// screen.
			activity.updateActionBar(getDisplayedChild());
			interactionsView.scrollToTop();
			return true;
		}
	});
	

	/**
	 * In tab mode only the interactions view's effects and duplicates banner gets the number, with
	 * a null first argument.
	 */
	public void updateBanner(DrugInteractionsCategory category, int interactionsBannerNumber) {
		if(!DIFActivity.getTabMode()) {
			interactionsView.updateInteractionBannerNum(interactionsBannerNumber);
			drugsView.updateBanner(category, interactionsBannerNumber, activity);
		} else {
			interactionsView.updateEffectsDupesBanner(null, interactionsBannerNumber);
		}
	}


	public boolean canGoBack() {
		// True on any screen after the drug-selection one.
		return(getDisplayedChild() > 0);
	}


	public void goBack() {
		setUpAnimations(activity);
		showPrevious();
	}

	/**
	 * Refreshes the InteractionsView Interactions list.
	 */
	public void refreshInterations() {
		interactionsView.refreshInteractionsList();
	}
	/**
	 * Refreshes the EffectsView list.
	 */
	public void refreshEffectsDupes() {
		effectsView.refreshEffectsDupes();
	}
	/**
	 * Refreshes both Drug Selection lists.
	 */
	public void refreshBothDrugLists() {
		drugsView.refreshBothDrugLists();
	}
	
	/**
	 * Update the number of Selected drugs on the Drug-Selection views.
	 */
	public void updateSelectedNumber() {
		drugsView.updateSelectedNumber();
	}

	public void showSingleInteractions(Drug interactionsDrug) {
		//***********Set up Android Analytics**********//
		UBAndroid app = (UBAndroid) activity.getApplication();
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.druginteractions_view, "", getClass().getSimpleName(), "");
		
		drugsView.showLoading();
		// The action bar is updated while the drug view is still shown. The switch to interactions
		// happens later, in postShowSingleHandler.
		activity.updateActionBar(getDisplayedChild());
		effectsView.refreshEffectsDupesSingle(interactionsDrug);
		// postShowSingleHandler is passed in here and performs the flip.
		interactionsView.refreshInteractionsListWithSingle(interactionsDrug, postShowSingleHandler);
	}
	
	
	public DIFInteractionsView getInteractionsView(){
		return(interactionsView);
	}
	


	public DIFEffectsView getEffectsView() {
		return effectsView;
	}

	public void clearAndResetFindDrugsList() {
		drugsView.clearAndResetFindDrugsList();
	}


	public void setBanner(DrugInteractionsCategory cateogory) {
		drugsView.setBanner(cateogory);
	}

}
