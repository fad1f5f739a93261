/*
 * Shows drug interactions sorted by significance in a list, which InteractionListAdapter fills on
 * a background thread while a progress bar stands in for the list. When the adapter messages
 * postThreadUIHandler, the progress bar is hidden, the adapter is attached and row taps open the
 * matching record, in IndexAndRecActivity or RecordActivity depending on UBActivity's tab mode.
 * refresh and refreshWithSingle share one lazily created adapter and do nothing until onCreateView
 * has built the views. The host activity learns the outcome of an opened record through
 * InteractionSelectedListener, which onAttach requires it to implement.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

public class InteractionSignificanceFragment extends Fragment {
	/**
	 * Log tag used only when the interactions code fails to parse in the row click handler.
	 */
	private final String TAG = "IntSignificanceFragment";
	private ListView                      significanceLV;
	private RelativeLayout                significanceRL;
	private ProgressBar                   progressBar;
	/**
	 * Created by whichever of refresh or refreshWithSingle runs first and reused afterwards, so
	 * both feed the same list.
	 */
	private InteractionListAdapter        interactionListAdapter = null;
	
	// Container Activity must implement this interface
    public interface InteractionSelectedListener {
        public void onInteractionSelected(int position);
    }

    /**
     * Set in onAttach; onActivityResult reports through it with -1 or 0.
     */
    public InteractionSelectedListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    				         Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Inflated without a parent; this layout is the root view that onCreateView returns and
        // that the refresh methods search for the banner.
        significanceRL = (RelativeLayout) inflater.inflate(R.layout.interactions_significance_fragment, null);

        progressBar = (ProgressBar) significanceRL.findViewById(R.id.pb);
        
        // Initialize the interaction ListView        
        significanceLV = (ListView) significanceRL.findViewById(R.id.interactions_lv);
        Drawable lineDrawable = getResources().getDrawable(R.drawable.list_divider);
        significanceLV.setDivider(lineDrawable);
		// ListView divider height is in pixels, so the divider is drawn 3 pixels tall.
		significanceLV.setDividerHeight(3);
        
        significanceLV.requestFocus();
        
        // The views are now set, so the guard in refresh passes and loading starts as soon as the
        // view is created.
        refresh();
        
        return significanceRL;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface raises ClassCastException here, which
            // is rethrown with the host's name.
            mCallback = (InteractionSelectedListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString()
                    + " must implement InteractionSelectedListener");
        }
    }
    
    public void refresh() {
    	// Before onCreateView there is nothing to show; onCreateView refreshes itself.
    	if (progressBar == null) return;
    	// Progress bar in, list and warning banner out, until postThreadUIHandler swaps them back.
    	progressBar.setVisibility(View.VISIBLE);
    	significanceLV.setVisibility(View.GONE);
    	significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE);	
 
    	if ( interactionListAdapter == null )
    		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);

    	// Sorting is by significance; the given handler's message is what reveals the list and
    	// installs the click listener.
    	interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.SIGNIFICANCE, postThreadUIHandler);
    }
    
    // Shows the interactions of a single drug, with the warning banner visible
    public void refreshWithSingle(Drug drug, Handler refreshInteractionBanner, Handler postShowSingleHandler) {
    	// Before onCreateView there is no layout to show the banner in.
    	if (significanceRL == null) return;
    	// Unlike refresh, the progress bar and list visibility are left as they are; the caller's
    	// two handlers go straight to the adapter.
    	significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);	

    	if ( interactionListAdapter == null )
    		interactionListAdapter = new InteractionListAdapter(getActivity(), drugListHandler);
    	interactionListAdapter.refreshWithSingleThreaded(drug, InteractionListAdapter.Sort.SIGNIFICANCE, refreshInteractionBanner, postShowSingleHandler);
    }
    
    /**
     * Built during field initialisation with no Looper argument, so its messages run on the thread
     * that created the fragment, where touching the views is allowed.
     */
    private final Handler postThreadUIHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
	    	progressBar.setVisibility(View.GONE);
	    	significanceLV.setVisibility(View.VISIBLE);
			
			final Activity activity = getActivity();
			// The category property is read as a string once per message, then parsed on each tap.
			final String interactionsCode = CategoriesDB.getCategoriesDB(activity)
					.getCategory(activity, 602)
						.getProperty(activity, PropsLoader.Property.interactionskey.name());
			
			significanceLV.setAdapter(interactionListAdapter);	    
	        significanceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(final AdapterView<?> av, View arg1, final int pos, long arg3) {
	                final DrugInteractionItem interaction = (DrugInteractionItem) interactionListAdapter.getItem(pos);
	                int code = 0;
					int realInteractionsCode = 0;
					// If the property does not parse, the error is logged and header rows fall
					// back to code 0.
					try {
						realInteractionsCode = Integer.parseInt(interactionsCode);	            
					} catch (NumberFormatException nfe) {
						Log.e(TAG, "InteractionSignificanceFragment.onItemClick() -> "+nfe.getMessage());
					}
	                // Header rows open the shared interactions record, other rows their own code;
	                // with the property "1234" a header tap opens record 1234, an ordinary row
	                // opens getCode().
	                code = (interaction.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) ?
	                		realInteractionsCode : interaction.getCode();

	                // Rows whose severity is "N", in any case, are not opened.
	                if (interaction.getSeverity().equalsIgnoreCase("N") == false) {
		                final IndexRecord ir = new IndexRecord(new RecordUrl(code, 0), null);
						// Both branches build the same record extra and use request code 0; only
						// the target activity differs.
						if (UBActivity.getTabMode()) {
		                    Intent i = new Intent();
		                    i.setClass(activity, IndexAndRecActivity.class);
		                    i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
		                    startActivityForResult(i, 0);
						} else {
		                    Intent i = new Intent();
		                    i.setClass(activity, RecordActivity.class);
		                    i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
		                    startActivityForResult(i, 0);
						}
	                }
	            }
	        });
			
        	// Returning false lets the Handler's own handleMessage run as well, which does nothing
        	// here.
        	return false;
		}
    });

    /**
     * Passed to the adapter but swallows every message: returning true stops any further handling.
     */
    private Handler drugListHandler = new Handler(new Handler.Callback() {        
        @Override
        public boolean handleMessage(Message msg) {
        	return true;
        }
    });
    
	/**
	 * Extras with go_home outside tab mode report -1; a result with no extras reports 0; extras
	 * without go_home, or in tab mode, report nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle intentBundle = null;
		if (data != null)
			intentBundle = data.getExtras();
		if (intentBundle != null) {
			String goHome = intentBundle.getString(UBActivity.IntentExtraField.go_home.name());
			if (goHome != null && UBActivity.getTabMode() == false)
				mCallback.onInteractionSelected(-1);
		} else
			mCallback.onInteractionSelected(0);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void scrollToTop() {
		// Selects the first row after any header views, bringing the list back to its top.
		significanceLV.setSelectionAfterHeaderView();
	}
}
