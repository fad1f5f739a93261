/*
 * Shows the additive effects list above the duplicate-ingredients list, each list under a header
 * and each taking half of the leftover height. Both refresh methods hand the same argument to both
 * adapters and then hide any header whose list is empty. The count getters expose the current
 * adapter sizes to callers.
 */
package com.quanetix.android.dif;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

import java.util.ArrayList;

/**
 * The effects/duplicates child: additive effects of the selected drugs above the duplicate
 * ingredients, each list under its own heading.
 */
public class DIFEffectsView extends LinearLayout {

	private EffectsListAdapter effectsAdapter;
	private DuplicatesListAdapter duplicatesAdapter;
	private TextView effectsHeaderTV, duplicatesHeaderTV;

	public DIFEffectsView(DIFActivity activity, DrugInteractionsCategory category) {
		super(activity);
		setOrientation(VERTICAL);

		// The adapters need a done-loading handler; this one consumes every message without acting
		// on it.
		Handler doneLoadingHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				return true;
			}
		});
		effectsAdapter = new EffectsListAdapter(activity, new ArrayList<EffectItem>(), doneLoadingHandler);
		duplicatesAdapter = new DuplicatesListAdapter(activity, new ArrayList<DuplicateDrugsItem>(), doneLoadingHandler);

		effectsHeaderTV = addHeader(activity, R.string.dif_effects_title);
		ListView effectsLV = new ListView(activity);
		effectsLV.setAdapter(effectsAdapter);
		// Both lists use zero height with weight 1, so they split the space below the headers
		// equally.
		addView(effectsLV, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		duplicatesHeaderTV = addHeader(activity, R.string.dif_duplicates_title);
		ListView duplicatesLV = new ListView(activity);
		duplicatesLV.setAdapter(duplicatesAdapter);
		addView(duplicatesLV, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/**
	 * Appends the header at the end of this layout, so it must be called right before adding its
	 * list for the header to sit above it.
	 */
	private TextView addHeader(DIFActivity activity, int textId) {
		TextView tv = new TextView(activity);
		tv.setText(textId);
		tv.setPadding(16, 12, 16, 12);
		tv.setTextColor(0xffffffff);
		tv.setBackgroundResource(R.color.dif_name_header);
		addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tv;
	}

	private void showHeaders() {
		// The counts are read as they stand when this runs, so it belongs after the adapters have
		// been refreshed.
		effectsHeaderTV.setVisibility(effectsAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		duplicatesHeaderTV.setVisibility(duplicatesAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
	}

	public void refreshEffectsDupes() {
		effectsAdapter.refresh(null);
		duplicatesAdapter.refresh(null);
		showHeaders();
	}

	public void refreshEffectsDupesSingle(Drug drug) {
		// Passes the given drug where refreshEffectsDupes passes null, and updates the headers the
		// same way afterwards.
		effectsAdapter.refresh(drug);
		duplicatesAdapter.refresh(drug);
		showHeaders();
	}

	public int getEffectsSize() {
		return effectsAdapter.getCount();
	}

	public int getDuplicateSize() {
		return duplicatesAdapter.getCount();
	}
}
