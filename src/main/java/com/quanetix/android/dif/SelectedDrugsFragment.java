/*
 * Lists the drugs stored in DIFSelectedDB, showing an empty view when there are none. Tapping a
 * row attaches a click listener to that row's selection image, and tapping the image then toggles
 * the drug: it is removed from the database and the adapter's list, or added back, and the row
 * position goes to the host through SelDrugSelectedListener. Drugs sent by the adapter through
 * drugListHandler go to the host's onSingleDrugSelected. refresh does nothing until onCreateView
 * has created the adapter, and onAttach requires the host to implement the listener.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;

public class SelectedDrugsFragment extends Fragment {
	private RelativeLayout                 drugsRL;
	private RelativeLayout                 progressBarHolder;
	private ListView                       selectedDrugsLV;	
	/**
	 * Obtained through the DIFSelectedDB singleton accessor in onCreateView and shared with the
	 * adapter's refresh.
	 */
	private DIFSelectedDB                  selectedDB;
	
	public interface SelDrugSelectedListener {
        public void onSelDrugSelected(int position);
        public void onSingleDrugSelected(Drug drug);
    }

    public SelDrugSelectedListener mCallback;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		                 Bundle savedInstanceState) {    	
        final Activity activity = getActivity();

    	selectedDB = DIFSelectedDB.getInstance(activity);

    	drugsRL = (RelativeLayout) inflater.inflate(R.layout.selected_drugs_fragment, null);
    	progressBarHolder = (RelativeLayout) drugsRL.findViewById(R.id.dif_prog_bar_rl);
    	
    	// Set up the drug table.
    	drugListAdapter = new DrugListAdapter(activity, selectedDB.getSelectedDrugs(activity), drugListHandler, true);
    	
        selectedDrugsLV = (ListView) drugsRL.findViewById(R.id.selected_drugs_lv);
		// The empty view is shown in place of the list whenever the adapter has no rows.
		selectedDrugsLV.setEmptyView(drugsRL.findViewById(R.id.empty_selected_drugs));

		selectedDrugsLV.setDividerHeight(3);
        selectedDrugsLV.requestFocus();
        // Several rows can be checked at once.
        selectedDrugsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        selectedDrugsLV.setAdapter(drugListAdapter);
        selectedDrugsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(final AdapterView<?> av, View arg1, final int pos, long arg3) {
	                final Drug drug = (Drug) drugListAdapter.getItem(pos);
					final ImageView selectedImage = (ImageView) arg1.findViewById(R.id.selected_iv);
					// Each row tap replaces the image's listener, so the image toggles only after
					// its row has been tapped at least once.
					selectedImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
			                // The database, not the image's visibility, decides whether this tap
			                // removes or adds.
			                if (selectedDB.isSelected(drug)) {
								selectedImage.setVisibility(ImageView.INVISIBLE);
								// Resets the adapter's shared single-drug position, since the
								// removed drug may have been the one shown alone.
								DrugListAdapter.curSinglePos = DrugListAdapter.CUR_SINGLE_NONE;
								selectedDB.removeDrug(drug);
								// The row is dropped from the adapter by its position in the list
								// at the time of the click.
								int curPos = drugListAdapter.getDrugItems().indexOf(drug);
								// indexOf returns -1 when the drug is no longer in the list, which
								// still reaches the host; a drug at index 2 is removed and
								// reported as 2.
								if (curPos >= 0) {
									drugListAdapter.getDrugItems().remove(curPos);
									drugListAdapter.notifyDataSetChanged();
								}
								mCallback.onSelDrugSelected(curPos);
			                } else {
			                	// Adding leaves the adapter's list as it is and reports the row
			                	// position from the original tap.
			                	selectedDB.addDrug(drug);
								mCallback.onSelDrugSelected(pos);
			                }
						}
					});
	            }
	        });
        
        return drugsRL;
    }
    
    public void refresh() {
    	// Before onCreateView there is no adapter to refresh.
    	if (drugListAdapter != null)
    		drugListAdapter.refresh(DrugListAdapter.RefreshType.SELECTED);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface raises ClassCastException here, which
            // is rethrown with the host's name.
            mCallback = (SelDrugSelectedListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString()
                    + " must implement SelDrugSelectedListener");
        }
    }

	/**
	 * Stays null until onCreateView; refresh checks for that.
	 */
	private DrugListAdapter drugListAdapter = null;
    
    // Define the handlers
	private Handler drugListHandler = new Handler(new Handler.Callback() {        
        @Override
        public boolean handleMessage(Message msg) {
        	// The adapter's message carries the drug in obj; returning true marks it handled.
        	Drug drug = (Drug) msg.obj;
			// Pass the clicked drug on to the container activity.
        	mCallback.onSingleDrugSelected(drug);
        	return true;
        }
    });
}
