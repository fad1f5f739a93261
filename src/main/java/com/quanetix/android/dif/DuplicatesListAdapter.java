/*
 * DuplicatesListAdapter shows one row per DuplicateDrugsItem. Each row has a bold header naming
 * the shared generic, then the names of the selected drugs stored under the item's drug id, one
 * per line. refresh replaces the whole list with what DIFSelectedDB.getDuplicates returns for the
 * given drug, or for null.
 */
package com.quanetix.android.dif;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class DuplicatesListAdapter extends BaseAdapter {
	
	private UBActivity activity;
	private ArrayList<DuplicateDrugsItem> duplicateDrugsItems;
	private DIFSelectedDB selectedDB;
	private Handler listsDoneLoadingHandler;
	
	
	public DuplicatesListAdapter(UBActivity activity, ArrayList<DuplicateDrugsItem> duplicateDrugsItems, Handler listsDoneLoadingHandler) {
		super();
		this.activity = activity;
		this.duplicateDrugsItems = duplicateDrugsItems;
		this.listsDoneLoadingHandler = listsDoneLoadingHandler;
		selectedDB = DIFSelectedDB.getInstance(activity);
	}
	
	
	@Override
	public int getCount() {
		return duplicateDrugsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return duplicateDrugsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the current duplicates item
		DuplicateDrugsItem duplicateDrugsItem = duplicateDrugsItems.get(position);    
        String drugs = "";
        String generic = duplicateDrugsItem.getGenericName();
        // Row text comes from a database query on every getView call, not from the names stored in
        // the item's own set.
        ArrayList<Drug> drugList = selectedDB.getSelectedDrugsById(duplicateDrugsItem.getDrugId());
        for (Drug drug: drugList) {
        		// Every name, including the last, is followed by a newline.
        		drugs += DIFActivity.drugReplaces(drug.getName()) + "\n";
        }
        
        
        //this is the view we want shown
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.duplicates_list_item_rl,null);
       
        TextView genericTV = (TextView) view.findViewById(R.id.generic_tv);
        
        TextView drugsTV = (TextView) view.findViewById(R.id.drugs_tv);
     
        genericTV.setTypeface(null, Typeface.BOLD);
      
        // The header is the localized prefix from the string resource, a space, then the generic
        // passed through drugReplaces.
        genericTV.setText(activity.getString(R.string.dif_all_contain) + " " + DIFActivity.drugReplaces(generic)); 
        drugsTV.setText(drugs); 
        
        
        return view;
    }

	
    public void refresh(Drug drug) {

		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
		ArrayList<String> selectedCodes = new ArrayList<String>();
		if (drug == null)
			selectedDB.getSelectedDrugCodes(activity);
		else {
			for (Integer drugCode: drug.getDrugs().keySet()) {
				selectedCodes.add("" + drugCode);
			}
		}
		
		// The drug, or null, goes unchanged to getDuplicates.
		ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(drug == null ? null : drug);

		// The old list is replaced outright and the view is told to redraw.
		duplicateDrugsItems = duplicates;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
   

}
