/*
 * Builds the drug-selection screen as a vertical stack: a category banner frame, a tab strip, a
 * pager with a loading overlay, and, outside tab mode, a clickable interaction-count banner. The
 * pager adapter always serves the same two fragment instances, so the refresh methods reach the
 * fragments the user sees. The selected-drugs tab title reads its count from DIFSelectedDB
 * whenever titles are requested, which is why updateSelectedNumber only has to notify the adapter.
 * Interaction counts arrive either directly or in a Message bundle keyed by DrugKeys names.
 */
package com.quanetix.android.dif;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * The drug-selection child of DIFView: the title banner, a pager with the all-drugs and the
 * selected-drugs fragments, and (on phones) a banner with the interaction count that opens the
 * interactions view.
 */
public class DIFDrugsView extends LinearLayout {

	/**
	 * The constants' name() strings serve as Bundle keys; only INTERACTIONS_SIZE is read in this
	 * view.
	 */
	public static enum DrugKeys {INTERACTIONS_SIZE, EFFECTS_SIZE, DUPES_SIZE}

	private static final int ALL_DRUGS = 0;
	private static final int SELECTED_DRUGS = 1;

	private DIFActivity activity;
	private FrameLayout bannerFL;
	private TextView interactionsBannerTV;
	private FrameLayout loadingFL;
	/**
	 * Created once and returned by getItem on every call, so refreshBothDrugLists and
	 * clearAndResetFindDrugsList act on the fragments the pager displays.
	 */
	private AllDrugsFragment allDrugsFragment = new AllDrugsFragment();
	private SelectedDrugsFragment selectedDrugsFragment = new SelectedDrugsFragment();
	private FragmentPagerAdapter pagerAdapter;

	public DIFDrugsView(final DIFActivity activity, DrugInteractionsCategory category, final DIFView difView) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);

		bannerFL = new FrameLayout(activity);
		addView(bannerFL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TabLayout tabLayout = new TabLayout(activity);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		FrameLayout pagerFL = new FrameLayout(activity);
		ViewPager pager = new ViewPager(activity);
		// FragmentPagerAdapter tags its fragments with the container's view id, so the pager needs
		// a unique id before the adapter is set.
		pager.setId(View.generateViewId());
		pagerFL.addView(pager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadingFL = new FrameLayout(activity);
		loadingFL.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		loadingFL.setVisibility(GONE);
		// Added after the pager and sized MATCH_PARENT, so when visible the spinner overlay covers
		// the whole pager area.
		pagerFL.addView(loadingFL, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Zero height with weight 1 gives the pager whatever height the banners and tab strip
		// leave.
		addView(pagerFL, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		pagerAdapter = new FragmentPagerAdapter(activity.getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than SELECTED_DRUGS, including 0, yields the all-drugs
				// fragment.
				return position == SELECTED_DRUGS ? selectedDrugsFragment : allDrugsFragment;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				if (position == ALL_DRUGS) {
					return activity.getString(R.string.dif_all_drugs);
				}
				// With three drugs selected this yields the selected_drugs string followed by "
				// (3)".
				return activity.getString(R.string.selected_drugs) + " (" + DIFSelectedDB.getInstance(activity).size() + ")";
			}
		};
		pager.setAdapter(pagerAdapter);
		// The tab strip takes its tab labels from getPageTitle and rebuilds them when the adapter
		// is notified.
		tabLayout.setupWithViewPager(pager);

		interactionsBannerTV = new TextView(activity);
		interactionsBannerTV.setGravity(Gravity.CENTER);
		interactionsBannerTV.setPadding(16, 24, 16, 24);
		interactionsBannerTV.setBackgroundResource(R.color.dif_name_header);
		interactionsBannerTV.setTextColor(0xffffffff);
		interactionsBannerTV.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no drugs selected, tapping the banner does nothing.
				if (DIFSelectedDB.getInstance(activity).size() > 0) {
					activity.showInteractions();
				}
			}
		});
		// The banner is always built and kept up to date, but it is only attached when getTabMode
		// is false.
		if (!DIFActivity.getTabMode()) {
			addView(interactionsBannerTV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// Starts the banner at 0, which takes the plural string.
		updateBanner(category, 0, activity);
	}

	public void updateBanner(DrugInteractionsCategory category, Message msg) {
		Bundle b = msg.getData();
		// A bundle without this key gives 0, so the banner shows zero interactions.
		updateBanner(category, b.getInt(DrugKeys.INTERACTIONS_SIZE.name()), activity);
	}

	public void updateBanner(DrugInteractionsCategory category, int numInteractions, DIFActivity activity) {
		// A negative count leaves the current text in place; 1 takes the singular string, while 0
		// or 2 take the plural.
		if (numInteractions < 0) return;
		interactionsBannerTV.setText(numInteractions + " " +
				activity.getString(numInteractions == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found));
	}

	public void showLoading() {
		loadingFL.setVisibility(VISIBLE);
	}

	public void hideLoading() {
		loadingFL.setVisibility(GONE);
	}

	/**
	 * Each fragment is refreshed once it has its views; a later onCreateView loads it anyway.
	 */
	public void refreshBothDrugLists() {
		if (allDrugsFragment.getView() != null) {
			allDrugsFragment.refresh();
		}
		selectedDrugsFragment.refresh();
	}

	/**
	 * The selected tab's title carries the number of selected drugs.
	 */
	public void updateSelectedNumber() {
		pagerAdapter.notifyDataSetChanged();
	}

	public void clearAndResetFindDrugsList() {
		if (allDrugsFragment.getView() != null) {
			allDrugsFragment.clearAndResetFindDrugsList();
		}
	}

	public void setBanner(DrugInteractionsCategory category) {
		// The category fills bannerFL itself; this view only supplies the frame.
		category.setBanner(activity, bannerFL);
	}
}
