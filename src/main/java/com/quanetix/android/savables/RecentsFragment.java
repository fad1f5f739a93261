/*
 * Shows the history of recently opened records and Medline items from HistoryMedlineDB, through a
 * HistoryMedlineDBListModel adapter. Tapping an entry opens its record or Medline view. A bottom
 * button clears the whole history, then calls initialize again in update mode so the empty-state
 * panel and the button's enabled state follow the new count. A screen-view analytics event is
 * logged when the fragment becomes visible, or held back until initialize if no activity is
 * attached yet.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryMedlineDB;
import com.quanetix.android.record.HistoryMedlineDBListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView;

public class RecentsFragment extends Fragment implements Savable {

	private HistoryMedlineDBListModel historyDBLM = null;
	private Button clearRecentsB = null;
	private HistoryMedlineDB historyMedlineDB;
	/**
	 * Set only in onCreateView, with a cast that requires the host to be a UBActivity.
	 * setUserVisibleHint uses it as its "attached" check.
	 */
	private UBActivity activity;
	private RelativeLayout recentsRL;
	/**
	 * Pending analytics flag, set when the fragment becomes visible before onCreateView;
	 * initialize logs the event and clears it.
	 */
	private boolean sendGoogleAnalytics = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (UBActivity) getActivity();
		
		recentsRL = (RelativeLayout) inflater.inflate(
				R.layout.favs_history_body_rl, null);
    	RelativeLayout topButtonsRL = (RelativeLayout) recentsRL.findViewById(R.id.top_buttons_rl);
    	// Recents has no filter bar, so the shared layout's top buttons are hidden.
    	topButtonsRL.setVisibility(View.GONE);
    	RelativeLayout bottomButtonsRL = (RelativeLayout) recentsRL.findViewById(R.id.list_rl);
        // initWith is not read by initialize; onlyUpdate false builds the list view and adapter.
        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
		return recentsRL;
	}
	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
        
    	if(sendGoogleAnalytics) {
        	UBAndroid app = (UBAndroid) getActivity().getApplication();
        	app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "", this.getClass().getSimpleName(), "");
        	sendGoogleAnalytics = false;
    	}
        String noHistoryTextHeading = activity.getString(R.string.no_history_heading);
        String noHistoryTextBody = activity.getString(R.string.no_history_body);
        LinearLayout noContentLL = (LinearLayout) recentsRL.findViewById(R.id.no_content_ll);
        TextView noContentHeadingTV = (TextView) recentsRL.findViewById(R.id.no_content_heading_tv);
        TextView noContentBodyTV = (TextView) recentsRL.findViewById(R.id.no_content_body_tv);
        
        // A fresh instance on each call, so size() reflects removals such as a clear; with size 0
        // the "no history" panel shows.
        historyMedlineDB = new HistoryMedlineDB(activity);
        noContentLL.setVisibility(historyMedlineDB.size() > 0 ? View.GONE : View.VISIBLE);
        
        noContentHeadingTV.setText(Html.fromHtml(noHistoryTextHeading).toString());
        noContentBodyTV.setText(Html.fromHtml(noHistoryTextBody).toString());
        if(onlyUpdate) {
        	historyDBLM.notifyDataSetInvalidated();
        }
        else {
			ListView historyLV = (ListView) recentsRL.findViewById(R.id.records_lv);
	        historyDBLM = new HistoryMedlineDBListModel(activity, historyMedlineDB);
	        setUpListView(activity, historyLV, historyDBLM);
        }
        // Runs on every initialize, so after a clear the count is 0 and the button becomes
        // disabled.
        setupClearRecentsButton();
        
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
        
        if (isVisibleToUser) {
        	// Before the first onCreateView the activity field is null, so the event is deferred
        	// even if getActivity() would already return a value.
        	if(activity != null) {
            	UBAndroid app = (UBAndroid) getActivity().getApplication();
            	app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "", this.getClass().getSimpleName(), "");
	        }
	        else {
	        	// not attached yet; the event is sent on the next initialize
	        	sendGoogleAnalytics = true;
	        }
        }
    }
    private void setUpListView(final Activity activity, final ListView lv, final HistoryMedlineDBListModel dblm) {
        
        final boolean isTab = UBActivity.getTabMode();
        
        lv.setAdapter(dblm);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
                // Each item is a FavMedRecord. A record takes precedence over a Medline item, and
                // an entry with neither does nothing.
                FavMedRecord fmr = (FavMedRecord) dblm.getItem(pos);
                Record r = fmr.getRecord();
                MedlineDBSavable m = fmr.getMedlineSavable();

                if(r != null) {                   
                    // Same routing as the notes list: in tab mode type 2 records open ExamActivity
                    // and others IndexAndRecActivity; on phones RecordActivity.
                    if(isTab) {
                        Intent i = new Intent();
                        // record type 2 opens in the exam view
                        i.setClass(activity, r.getType(activity) == 2 ? ExamActivity.class : IndexAndRecActivity.class);
                        i.putExtra(UBActivity.IntentExtraField.record.name(), r);
                        activity.startActivityForResult(i, 0);
                    }
                    else {
                        Intent i = new Intent();
                        i.setClass(activity, RecordActivity.class);
                        i.putExtra(UBActivity.IntentExtraField.record.name(), r);
                        activity.startActivityForResult(i, 0);
                    }
                }
                else if(m != null) {
                    UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), m);
                }
            }
        });        
    }
    private void setupClearRecentsButton() {
        // Shown on every initialize; the listener below is replaced each time.
        RelativeLayout bottomButtonsRL = (RelativeLayout) recentsRL.findViewById(R.id.bottom_buttons_rl);
        bottomButtonsRL.setVisibility(View.VISIBLE);

        clearRecentsB = (Button) bottomButtonsRL.findViewById(R.id.clear_recents_b);
        clearRecentsB.setEnabled(historyMedlineDB.size() > 0);
        
        clearRecentsB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the history through the adapter first; initialize then recounts it, shows
                // the empty panel and disables this button before the toast confirms.
                historyDBLM.removeAll();
                initialize(FavsAndHistoryView.ViewAllClickType.history, true);
    			Toast.makeText(activity,
                            activity.getString(R.string.clear_recents_msg), Toast.LENGTH_SHORT)
                        .show();
    			historyDBLM.notifyDataSetInvalidated();
            }

        });
    }
	/**
	 * Empty Savable implementation; nothing is persisted from this fragment.
	 */
	@Override
	public void save() {

	}

}
