/*
 * Builds the interactions panel: it inflates a layout with a tabbed ViewPager fed by
 * InteractionsFragmentPagerAdapter, a progress overlay and two banners. One banner shows the
 * interaction count and the other summarizes effects and duplicates. Banner text is rebuilt from
 * counts read out of a message Bundle under DrugKeys names. Those counts come from
 * DIFDB.getBannerData at construction in tab mode, from a message the caller passes to
 * updateBanner(category, msg), or from DIFDB.getEffectsDupesData. Tapping the effects banner moves
 * to the effects view, either as child 1 of the DIFResultsTablet flipper in tab mode or by
 * advancing the DIFView otherwise.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.DrugInteractionsCategory;

public class DIFInteractionsView extends LinearLayout {

	/**
	 * Assigned only inside the banner-building methods, yet the refreshInteractionBanner handler
	 * writes to it, so a banner build has to run before that handler receives a message.
	 */
	private TextView					interactionsTV;
	private LinearLayout				interactionsView;
	/**
	 * Overlay shown by showLoading and hidden by hideLoading; DIFResultsTablet shows it while a
	 * single-drug refresh is in progress.
	 */
	private RelativeLayout       progressBarHolder; 

	private DIFActivity					activity;
	private FrameLayout					interactionsBannerLL, effectsBannerLL;
	public InteractionsFragmentPagerAdapter	intFragmentPagerAdapter;
	/**
	 * Replaced through setDIFResultsTablet; the click listeners read this field when tapped, so
	 * they use whichever flipper was set last.
	 */
	private DIFResultsTablet			drt;
	private DIFView						df;
	
	@SuppressWarnings("deprecation")
	public DIFInteractionsView(final DIFActivity activity, DIFView df, DIFResultsTablet drt) {
		super(activity);
		this.activity = activity;
		this.df = df;
		this.drt = drt;

		// Inflated without a parent, so the fill-parent params given when it is added at the end
		// of the constructor decide its size.
		interactionsView = (LinearLayout) 
								activity.getLayoutInflater().inflate(R.layout.dif_interactions_ll, null);
		progressBarHolder = ((RelativeLayout) interactionsView.findViewById(R.id.progressBarHolder));  
		
		intFragmentPagerAdapter = new InteractionsFragmentPagerAdapter(activity.getFragmentManager(), activity);
		
		ViewPager mViewPager = (ViewPager) interactionsView.findViewById(R.id.viewpager2);
		mViewPager.setAdapter(intFragmentPagerAdapter);

		TabLayout tabLayout = (TabLayout) interactionsView.findViewById(R.id.sliding_tabs2);
		// The tabs are built from the adapter's page titles, so the adapter must be set on the
		// pager before this call.
		tabLayout.setupWithViewPager(mViewPager);

		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// This method will be invoked when a new page becomes selected.
			@Override
			public void onPageSelected(int position) {
	        	intFragmentPagerAdapter.scrollToTop();
			}

			// This method will be invoked when the current page is scrolled
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}

			// Called when the scroll state changes: 
			// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The banner is loaded from the database only in tab mode; otherwise it stays as the
		// layout defines it until an update method runs.
		if(activity.getTabMode()) {
			updateBanner();
		}

		addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * The Handler is bound to the looper of the thread that calls this method, so DIFDB's reply is
	 * handled on that thread, where the views can be touched if it is the main thread.
	 */
	private void updateBanner() {
		final DIFActivity difActivity = activity;
		DIFDB.getBannerData(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				// Bundle.getInt returns 0 for a missing key, so absent counts read as zero, and
				// zero effects and duplicates hide the effects banner.
				Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
				Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
				Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
				String finalBannerText = "";
				
				interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
				effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
				interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
				TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
				
				
			  	// The singular string is used only for exactly 1; for example, 0 or 3 become "0 "
			  	// or "3 " followed by dif_interactions_found.
			  	interactionsTV.setText 
					(interactionsSize + " " + 
		  			activity.getString(interactionsSize == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found));
				
				// Example: 2 effects and 1 duplicate give "2 " + dif_effects_found + " / 1 " +
				// dif_duplicate_found + " found"; with 0 effects the " / " separator is left out.
				if(effectsSize > 0 || dupesSize > 0) {
					effectsBannerLL.setVisibility(View.VISIBLE);
					
					if(effectsSize > 0) {
						finalBannerText += effectsSize + " " + 
								activity.getString(effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found);  
					}
					
					if(dupesSize > 0) {
						if(effectsSize > 0) {
							finalBannerText += " / ";
						}
						finalBannerText += dupesSize + " " + 
								activity.getString(dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found);
					}
					finalBannerText += " found";
					effectsTV.setText(finalBannerText);
					
					// Each rebuild installs a new listener that replaces the previous one, so only
					// the latest one fires.
					effectsBannerLL.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
        					UBAndroid app = (UBAndroid)difActivity.getApplication();
        					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view,
        						"", DIFInteractionsView.this.getClass().getSimpleName(), "");

							// Index 1 is the effects and duplicates child in DIFResultsTablet's
							// fixed child order.
							if(activity.getTabMode()) {
								drt.setDisplayedChild(1);
							} else {
								df.showNext();
								difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
							}
						}
					});
				} else {
					// Make invisible the effects bar if there are none
					effectsBannerLL.setVisibility(View.GONE);
				}
				interactionsBannerLL.setVisibility(View.VISIBLE);
				return true;
			}
		}), activity);
	}

	/**
	 * Performs the same rebuild as the private updateBanner, but synchronously from a message the
	 * caller already holds; since it changes views, it has to run on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	public void updateBanner(
		final DrugInteractionsCategory category, Message msg) {
		Bundle b = msg.getData();
		Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
		Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
		Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
		String finalBannerText = "";
		final DIFActivity difActivity = activity;
		
		interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
		effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
		interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
		TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
		
		interactionsTV.setText (
				interactionsSize + " " + 
				activity.getString(interactionsSize == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found));
		
		if(effectsSize > 0 || dupesSize > 0) {
			effectsBannerLL.setVisibility(View.VISIBLE);
			
			if(effectsSize > 0) {
				finalBannerText += effectsSize + " " + 
						activity.getString(effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found);  
			}
			
			if(dupesSize > 0) {
				if(effectsSize > 0) {
					finalBannerText += " / ";
				}
				finalBannerText += dupesSize + " " + 
						activity.getString(dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found);
			}
			finalBannerText += " found";
			effectsTV.setText(finalBannerText);
			
			effectsBannerLL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UBAndroid app = (UBAndroid)difActivity.getApplication();
					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view,
						"", DIFInteractionsView.this.getClass().getSimpleName(), "");

					if(activity.getTabMode()) {
						drt.setDisplayedChild(1);
					} else {
						df.showNext();
						difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
					}
				}
			});
		} else {
			// Make invisible the effects bar if there are none
			effectsBannerLL.setVisibility(View.GONE);
		}
		interactionsBannerLL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Outside tab mode the effects banner is refreshed with no drug and -1, which leaves the
	 * interaction count text as it is.
	 */
	public void refreshInteractionsList()
	{
	    intFragmentPagerAdapter.refreshAll();
	    if(!activity.getTabMode()) {
	       updateEffectsDupesBanner(null, -1);
	    }
	}
	
	public void setDIFResultsTablet(DIFResultsTablet drt)
	{
	    this.drt = drt;
	}
  
	/**
	 * The adapter receives refreshInteractionBanner to post the single drug's interaction count in
	 * msg.what, and it passes postShowSingleHandler on so DIFResultsTablet can hide the loading
	 * overlay afterwards.
	 */
	public void refreshInteractionsListWithSingle(Drug drug, Handler postShowSingleHandler)
	{
		intFragmentPagerAdapter.refreshWithSingle(drug, refreshInteractionBanner, postShowSingleHandler);
		updateEffectsDupesBanner(drug, -1);
	}
	
	public void tabletBannerClear() {
		effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
		effectsBannerLL.setVisibility(View.GONE);
		// Looked up directly in the inflated layout rather than inside the banner frame, then
		// reset to "0 " plus the plural string.
		interactionsTV = (TextView) interactionsView.findViewById(R.id.interactions_banner_tv);
		interactionsTV.setText("0 " +
				activity.getString(R.string.dif_interactions_found));
	}
	
	// If numInteractions = -1, don't update the Interactions text
	public void updateInteractionBannerNum(int numInteractions)
	{
	   updateEffectsDupesBanner(null, numInteractions);
	}
	
	@SuppressWarnings("deprecation")
	public void updateEffectsDupesBanner(Drug drug, final int numInteractions) {
		DIFDB.getEffectsDupesData(activity, 
			drug,
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Bundle b = msg.getData();
					
					Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
					Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());
					String finalBannerText = "";
					
					interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
					effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
					interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
					TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
					
					if(numInteractions == 1)
					{
						interactionsTV.setText(
							numInteractions + " " + activity.getString(R.string.dif_interaction_found));
					} else if(numInteractions != -1)
					{
						interactionsTV.setText(
							numInteractions + " " + activity.getString(R.string.dif_interactions_found));
					}
					
					if(effectsSize > 0 || dupesSize > 0) {
						effectsBannerLL.setVisibility(View.VISIBLE);
				
						if(effectsSize > 0) {
							finalBannerText += effectsSize + " " + 
									activity.getString(effectsSize == 1 ? R.string.dif_effect_found : R.string.dif_effects_found);  
						}
				
						if(dupesSize > 0) {
							if(effectsSize > 0) {
								finalBannerText += " / ";
							}
							finalBannerText += dupesSize + " " + 
									activity.getString(dupesSize == 1 ? R.string.dif_duplicate_found : R.string.dif_duplicates_found);
						}
						finalBannerText += " found";
						effectsTV.setText(finalBannerText);
					
						effectsBannerLL.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								UBAndroid app = (UBAndroid)activity.getApplication();
								app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.drugeffects_view,
										"", DIFInteractionsView.this.getClass().getSimpleName(), "");

								if(activity.getTabMode()) {
									drt.setDisplayedChild(1);
									// The refresh is queued rather than called directly, so it
									// runs on a later pass of the main message loop, after the
									// switch to the effects child.
									drt.post(new Runnable() {
										public void run() {
											drt.refreshEffectsDupes();
										}
									});
								} else {
									df.showNext();
									activity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
									df.post(new Runnable() {
										public void run() {
											df.refreshEffectsDupes();
										}
									});
								}
							}
						});
					} else {
						// Make invisible the effects bar if there are none
						effectsBannerLL.setVisibility(View.GONE);
					}
					return true;
				}
			}));
	}

	/**
	 * The interaction count arrives in msg.what, and -1 means leave the text unchanged; for
	 * example, what 3 shows "3 " + dif_interactions_found.
	 */
	Handler refreshInteractionBanner = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			
			if(msg.what != -1) {
				if(msg.what == 1) {
					interactionsTV.setText(msg.what + " " + activity.getString(R.string.dif_interaction_found));
				} else {
					interactionsTV.setText(msg.what + " " + activity.getString(R.string.dif_interactions_found));
				}
		     }
			return true;
		}
	});
	
	public void showLoading()
	{
		progressBarHolder.setVisibility(VISIBLE);
	}
	
	public void hideLoading()
	{
		progressBarHolder.setVisibility(GONE);
	}

    public void scrollToTop() {
        intFragmentPagerAdapter.scrollToTop();
    }
}
