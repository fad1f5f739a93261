/*
 * Shows the interaction list grouped by drug name. onCreateView inflates the layout and calls
 * refresh, which shows the progress bar, hides the list and warning banner, and has the adapter
 * reload with Sort.NAME. postThreadUIHandler then replaces the progress bar with the list,
 * attaches the adapter, and sets a click listener that opens the tapped interaction's record.
 * refreshWithSingle instead shows the banner and limits the list to one drug. The host activity
 * must implement InteractionSelectedListener, and onActivityResult reports back through it.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.dif.InteractionListAdapter.Sort;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class InteractionNameFragment extends Fragment {
	
	private ProgressBar progressBar;
	private RelativeLayout significanceRL;
	private InteractionListAdapter interactionListAdapter = null;
	private ListView nameLV;

	public InteractionSelectedListener mCallback;

	public interface InteractionSelectedListener {
		public void onInteractionSelected(int selection);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		significanceRL = (RelativeLayout)inflater.inflate(R.layout.interactions_significance_fragment, null);
		progressBar = (ProgressBar) significanceRL.findViewById(R.id.pb);
		nameLV = (ListView) significanceRL.findViewById(R.id.interactions_lv);

		nameLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
		// The height is in pixels.
		nameLV.setDividerHeight(3);
		nameLV.requestFocus();
		refresh();
		return significanceRL;
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, with a RuntimeException
			// naming the interface.
			mCallback = (InteractionSelectedListener) activity;
		} catch (Exception e) {
			throw new RuntimeException(activity.toString() + " must implement " + "InteractionSelectedListener");
		}
	}
	
	public void refresh() {
		// Before onCreateView there is nothing to show; onCreateView refreshes itself.
		if (progressBar == null) return;
		progressBar.setVisibility(View.VISIBLE);
		nameLV.setVisibility(View.GONE);
		significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE); 
		// The adapter is created once and reused by both refresh paths.
		if(interactionListAdapter == null) {
			interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		}
		if(interactionListAdapter != null) {
			interactionListAdapter.refreshThreaded(Sort.NAME, postThreadUIHandler);
		}
	}
	
	/**
	 * Runs after the adapter has finished loading and sorting. The adapter is attached only at
	 * this point, since it cannot report a count before its list exists.
	 */
	private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			nameLV.setVisibility(View.VISIBLE);
			nameLV.setAdapter(interactionListAdapter);
			nameLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DrugInteractionItem interaction = (DrugInteractionItem) interactionListAdapter.getItem(position);
					// Header rows and "N" rows have no record, so they open nothing.
					if (interaction.getType() == DrugInteractionItem.Type.NAME_HEADER_ITEM
							|| interaction.getSeverity().equalsIgnoreCase("N")) return;
					int code = interaction.getCode();
					IndexRecord ir = new IndexRecord(new RecordUrl(code, 0), null);
					Intent i = new Intent();
					// Tab mode opens IndexAndRecActivity and other modes open RecordActivity.
					// Request code 0 sends the result to onActivityResult.
					i.setClass(getActivity(), (UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class));
					i.putExtra(UBActivity.IntentExtraField.record.name(), ir); 
					startActivityForResult(i, 0);
				}
			});
			return false;
		}});
	
	/**
	 * Passed to the adapter's constructor and consumes every message without acting on it.
	 */
	private Handler drugListHandler= new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			return true;
		}});
	
	public void refreshWithSingle(Drug drug, final Handler refreshInteractionBanner, final Handler postShowSingleHandler) {
		// Before onCreateView there is no layout, so the call does nothing.
		if (significanceRL == null) return;
		significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);
		if(interactionListAdapter == null) {
			interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
		}
		interactionListAdapter.refreshWithSingleThreaded(drug, Sort.NAME, refreshInteractionBanner, postShowSingleHandler);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle intentBundle;
		if(data != null) {
			intentBundle = data.getExtras();
		} else {
			intentBundle = null;
		}
		if(intentBundle != null) {
			String goHome = intentBundle.getString(UBActivity.IntentExtraField.go_home.name());
			if (goHome != null) {
				if (!UBActivity.getTabMode()) mCallback.onInteractionSelected(-1);
			} 
		} else {
			mCallback.onInteractionSelected(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void scrollToTop() {
		// Scrolls the list back to its first row.
		nameLV.setSelectionAfterHeaderView();
	}

}
