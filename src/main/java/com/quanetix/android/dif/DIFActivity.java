package com.quanetix.android.dif;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quanetix.android.UBActivity;
import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * The drug-interaction finder of category 602: the drug lists, the interactions and the
 * effects/duplicates views in a DIFView; on tablets the results sit beside it in a DIFResultsTablet.
 */
public class DIFActivity extends UBActivity implements
		AllDrugsFragment.DrugSelectedListener,
		SelectedDrugsFragment.SelDrugSelectedListener,
		InteractionListAdapter.InteractionsChangedListener,
		InteractionNameFragment.InteractionSelectedListener,
		InteractionSignificanceFragment.InteractionSelectedListener
{
	private DrugInteractionsCategory category;
	private DIFView difView;
	private DIFResultsTablet drt = null;
	private int numInteractions = 0;
	/** True once the interaction lists have views and have reported a count. */
	private boolean interactionsReady = false;
	/** A single drug whose interactions wait for the interaction lists to be built. */
	private Drug pendingSingleDrug = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int catCode = DrugInteractionsCategory.CATCODE;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getParcelable(IntentExtraField.category.name()) instanceof ContentCategory) {
			catCode = ((ContentCategory) extras.getParcelable(IntentExtraField.category.name())).getCatCode();
		}
		category = (DrugInteractionsCategory) CategoriesDB.getCategoriesDB(this).getCategory(this, catCode);

		difView = new DIFView(this, category);
		if (getTabMode()) {
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			drt = new DIFResultsTablet(this, category, difView);
			ll.addView(difView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			ll.addView(drt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f));
			setContentView(ll);
		} else {
			setContentView(difView);
		}
		difView.setBanner(category);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		updateActionBar(DIFView.DRUGS_VIEW_DISPLAY);
	}

	/**
	 * 0 = drugs, 1 = interactions, 2 = effects and duplicates.
	 */
	public void updateActionBar(int child) {
		ActionBar ab = getSupportActionBar();
		if (ab == null) return;
		switch (child) {
		case DIFView.INTERACTIONS_VIEW_DISPLAY:
			ab.setTitle(R.string.interactions);
			break;
		case DIFView.EFFECTS_VIEW_DISPLAY:
			ab.setTitle(R.string.dif_effects_title);
			break;
		default:
			ab.setTitle(category.getName());
			break;
		}
	}

	/**
	 * The record id of the about page, the title's "about" property (0 when it has none).
	 */
	public int getAboutCode() {
		int code = 0;
		try {
			code = Integer.parseInt(category.getProperty(this, "about"));
		} catch (Exception e) {
		}
		return code;
	}

	public int getNumInteractions() {
		return numInteractions;
	}

	/**
	 * Display clean-up of drug names; names are shown as the title holds them.
	 */
	public static String drugReplaces(String s) {
		return s;
	}

	public DrugInteractionsCategory getCategory() {
		return category;
	}

	/**
	 * Shows the interaction lists (phone: the interactions child; tablet: the results page), which
	 * builds them at the next layout, and refreshes them if they were built before.
	 */
	public void showInteractions() {
		if (!getTabMode()) {
			difView.setDisplayedChild(DIFView.INTERACTIONS_VIEW_DISPLAY);
			updateActionBar(DIFView.INTERACTIONS_VIEW_DISPLAY);
			difView.refreshInterations();
		}
	}

	private void selectionChanged() {
		difView.refreshBothDrugLists();
		difView.updateSelectedNumber();
		int n = DIFDB.getInstance(this).countInteractions(this);
		if (getTabMode()) {
			int numSelected = DIFSelectedDB.getInstance(this).size();
			drt.refreshInteractions();
			drt.updateEffectsDupesBanner(null, n, numSelected);
			if (numSelected == 0) {
				drt.tabletBannerClear();
			}
		} else {
			difView.updateBanner(category, n);
		}
	}

	@Override
	public void onDrugSelected(int drugPosition) {
		// a selection ends the search: the whole list is shown again
		difView.clearAndResetFindDrugsList();
		selectionChanged();
	}

	@Override
	public void onSelDrugSelected(int position) {
		selectionChanged();
	}

	@Override
	public void onSingleDrugSelected(Drug drug) {
		if (!interactionsReady) {
			// the lists are built once their view is shown; the drug follows their first count
			pendingSingleDrug = drug;
			if (getTabMode()) {
				drt.updateEffectsDupesBanner(drug, -1, 2);
			} else {
				difView.setDisplayedChild(DIFView.INTERACTIONS_VIEW_DISPLAY);
				updateActionBar(DIFView.INTERACTIONS_VIEW_DISPLAY);
			}
			return;
		}
		if (getTabMode()) {
			drt.showSingleInteractions(drug);
		} else {
			difView.showSingleInteractions(drug);
		}
	}

	@Override
	public void onInteractionsChanged(int totalNumberInteractions, int numberSelected) {
		numInteractions = totalNumberInteractions;
		interactionsReady = true;
		if (pendingSingleDrug != null) {
			final Drug drug = pendingSingleDrug;
			pendingSingleDrug = null;
			difView.post(new Runnable() {
				public void run() {
					onSingleDrugSelected(drug);
				}
			});
		}
	}

	@Override
	public void onInteractionSelected(int selection) {
		if (selection == -1) {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(1, i);
			finish();
		}
	}

	private boolean goBack() {
		if (drt != null && drt.getDisplayedChild() == 1) {
			drt.setDisplayedChild(0);
			return true;
		}
		if (difView.canGoBack()) {
			difView.goBack();
			updateActionBar(difView.getDisplayedChild());
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!goBack()) {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
