package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.DrugInteraction;

import java.util.HashSet;
import java.util.Vector;

/**
 * Manages the drugs vector which drives the drugs list.
 */
public class DrugsListModel extends ListModel {
	public static final int BG_COLOR = 0xFFE0E0E0; // bg color for drug list items

	protected int selectionsLocInList;    // store the current position in the drugs list where the selected drugs begin
    /**
     * Layout of list: interactions header, then significance headers and interactions, then the
     * selected drugs header, then the selected drugs starting at selectionsLocInList.
     */
    Vector<IndexEntry> list;
    IndexListModel indexListModel;
	int numInteractions;
	
    Activity activity;
    
    private String intHeaderPrefix, selDrugsHeaderPrefix;

	boolean dontCheckInteractions;
	
    public DrugsListModel(Activity activity, DrugInteractionsCategory cat) {
        this(activity,cat,false);
    }
    public DrugsListModel(Activity activity, DrugInteractionsCategory cat,boolean dontCheckInteractions) {
    	this.dontCheckInteractions = dontCheckInteractions;
        init(activity,cat);
    }
    private void init(Activity activity, DrugInteractionsCategory cat) {
    	intHeaderPrefix = activity.getString(R.string.significance);
		selDrugsHeaderPrefix = activity.getString(R.string.selected_drugs);

        this.activity = activity;
        list = new Vector<IndexEntry>();
        selectionsLocInList = 0; // empty list at first

        this.indexListModel = new IndexListModel(activity,cat);

        checkInteractions();
    }
    @SuppressWarnings("unchecked")
	private void checkInteractions() {
    	// When this is true nothing is rebuilt, so list keeps whatever was added directly and
    	// selectionsLocInList stays 0.
    	if (!dontCheckInteractions) { // if dontCheckInteractions is true, don't do anything
	    	numInteractions = 0;
	    	// The current selections are copied out before the list is cleared. A HashSet is built
	    	// from them for the interaction lookup.
	    	Vector<IndexEntry> drugSelectionsList = getDrugs();
	    	int interactionsListSize = 0;
			Vector<DrugInteraction> interactionsList = null;
	    	if (drugSelectionsList!=null) {
				HashSet<IndexEntry> drugSelectionsSet = new HashSet<IndexEntry>(drugSelectionsList);
				interactionsList = indexListModel.runInteractionsNoHTML(drugSelectionsSet);
				if (interactionsList!=null) {
				    interactionsListSize = interactionsList.size();
					numInteractions = interactionsList.size();
				}
			}

	    	Log.i("ub", "num interactions:" + numInteractions);
			 //clear list, either removing drugs or interactions
			list.removeAllElements();
			
	    	String s = activity.getString(R.string.interaction),
	    	       ss= activity.getString(R.string.interactions),
	    	       found = activity.getString(R.string.found);


			IndexEntry header = new IndexEntry("");
			// Uses the singular string only for exactly 1, e.g. "0 interactions found", "1
			// interaction found".
			header.setName((""+numInteractions) + " " + (numInteractions != 1 ? ss : s) + " " + found);
			header.setIsIntearctionsHeader(true);
			list.add(header);

			// Starting at 0 means the first interaction always gets a significance header,
			// assuming levels are non-zero. A new header is added each time the level changes, so
			// interactions must arrive grouped by level.
			int curSignif = 0; // current significance level
        	if (interactionsList!=null) // interactions were found, add them to the list
				for(int i=0; i < interactionsListSize; i++ ) {
				    DrugInteraction di = interactionsList.get(i);
					if (curSignif != di.getSignif()) {
						curSignif = di.getSignif();
						IndexEntry sigLevelText = new IndexEntry("");
						sigLevelText.setName(intHeaderPrefix); // do name here for localization
						sigLevelText.setLevel(curSignif);
						sigLevelText.setIsSignificanceHeader(true);
						list.add(sigLevelText);
					}
					IndexEntry interaction =
						// passing the interaction code so we can set the location of interaction within the interaction index list
						// (used in IndexListView to start at the proper item when clicked on)
						new IndexEntry(di.getDrugAName() + " + " + di.getDrugBName(), di.getCode(), 0, 0, null);
					interaction.setIsInteraction(true);
					list.add(interaction);
				}

			header = new IndexEntry("");
			header.setName(selDrugsHeaderPrefix); // do name here for localization
			header.setIsIntearctionsHeader(true);
			list.add(header);
        	
        	// now set the position in the list where the drugs start
			selectionsLocInList = list.size();
        	
        	if (drugSelectionsList!=null)
				list.addAll(drugSelectionsList);

	        notifyDataSetInvalidated();
    	}
    }
    public int getNumInteractions() { return numInteractions; }
    public void addOrRemoveDrug(IndexEntry drug) {
        // iterate through all the drugs, making sure it isn't there already.
     	// adding it again would make it disappear because the second instance is removed
        for(int ctr=selectionsLocInList; ctr < list.size(); ctr++) {
        	IndexEntry listDrug = list.get(ctr);  
        	// Drugs are matched by toString text, so two entries with equal text count as the same
        	// drug and the call toggles it off.
        	if (listDrug.toString().compareTo(drug.toString()) == 0) {
		    	removeDrug(ctr);
	        	return; // all done
	        }
        }

        // didn't find drug in list, so add it
        list.add(selectionsLocInList, drug);
        checkInteractions();
    }
    public void addDrugs(Vector<IndexEntry> drugs) {
        // These drugs are appended without rebuilding interactions or updating the view.
        list.addAll(drugs);
    }
    public void removeDrug(int positionInList) {
        // positionInList is an index into the whole list, including headers, not a drug number.
        list.remove(positionInList);
        checkInteractions();
    }
    public void removeAllDrugs(ListView drugIndexList) {
        // uncheck all the drugs and clear the selections list
        if (drugIndexList != null) {
	        int index = selectionsLocInList; // index of first selected drug (all others underneath too)
	        while (index < list.size()) {
		        IndexEntry listDrug = list.get(index++);
	        	drugIndexList.setItemChecked(listDrug.getIndexPosition(), false);
	        }
        }
        
        // Clearing everything makes getDrugs return null, so the rebuild adds headers with no
        // drugs or interactions.
        list.removeAllElements();
        
        checkInteractions();
    }

    /** number of drugs selected (NOT including interaction headings and things) */
    public int getNumDrugs() { return list.size() - selectionsLocInList; }
    public IndexEntry getDrug(int i) { return list.get(selectionsLocInList + i); }
    public Vector<IndexEntry> getDrugs() {
        // Returns null only when the list is completely empty. After a rebuild the headers make it
        // non-empty, so a list with no drugs gives an empty vector instead.
        return list.size() == 0 ? null : new Vector<IndexEntry>(list.subList(selectionsLocInList, list.size()));
    }
    /** returns vector of Integer's */
    public Vector<Integer> getDrugIndexVector() {
    	return getDrugIndexVector(-1);
    }
    /** gets drug index vector, optionally leaving one out */
    public Vector<Integer> getDrugIndexVector(int leaveOut) {
        Vector<Integer> drugIndexVector = new Vector<Integer>();
        int numDrugs = getNumDrugs();
        for(int ctr=0; ctr < numDrugs; ctr++) {
        	// -1 means skip nothing. Otherwise the drug at drug number leaveOut, counted from 0
        	// among the selections, is skipped.
        	if ((leaveOut == -1)||(leaveOut!=ctr)) // if not skipping one, or not the one we're skipping, add to vector
        		drugIndexVector.add(getDrug(ctr).getIndexPosition());
        }
        return drugIndexVector;
    }
    
    // adapter methods
    public boolean areAllItemsEnabled () {
        return false;
    }
    public boolean isEnabled(int position) {
    	IndexEntry ie = list.get(position);
    	return (!ie.getIsInteractionsHeader() && !ie.getIsSignificanceHeader() && !ie.getIsSelectedDrugsHeader());
    }
    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.drug_list_item_rl);
		
		// get all the different listModel items
		RelativeLayout interactionsHeaderRL = (RelativeLayout) rl.findViewById(R.id.interactions_header_rl);
		RelativeLayout significanceHeaderRL = (RelativeLayout) rl.findViewById(R.id.drug_list_significance_header_rl);
		RelativeLayout interactionRL = (RelativeLayout) rl.findViewById(R.id.drug_list_interaction_rl);
		RelativeLayout selectedDrugsHeaderRL = (RelativeLayout) rl.findViewById(R.id.selected_drugs_header_rl);
		RelativeLayout drugRL = (RelativeLayout) rl.findViewById(R.id.drug_list_item_rl);

		IndexEntry ie = list.get(position);
		if (ie.getIsInteractionsHeader()) { // interaction header item
			interactionsHeaderRL.setVisibility(View.VISIBLE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);
			drugRL.setVisibility(View.GONE);

	        TextView tv = (TextView) interactionsHeaderRL.findViewById(R.id.drug_list_main_header_tv);
			tv.setText(ie.getName());
		}
		else if (ie.getIsSignificanceHeader()) { // significance header item
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.VISIBLE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);
			drugRL.setVisibility(View.GONE);
			
	        ImageView iv = (ImageView) significanceHeaderRL.findViewById(R.id.drug_list_significance_iv);
			iv.setImageResource(getSignificanceImage(ie.getLevel())); // get significance image
		}
		else if (position < selectionsLocInList) { // in interactions section of list
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.VISIBLE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);
			drugRL.setVisibility(View.GONE);

			TextView tv = (TextView) interactionRL.findViewById(R.id.drug_list_interaction_tv);
			tv.setText(ie.getName());
		}
		else if (ie.getIsSelectedDrugsHeader()){ // in drug list section
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.VISIBLE);
			drugRL.setVisibility(View.GONE);
		}
		else {
			interactionsHeaderRL.setVisibility(View.GONE);
			significanceHeaderRL.setVisibility(View.GONE);
			interactionRL.setVisibility(View.GONE);
			selectedDrugsHeaderRL.setVisibility(View.GONE);
			drugRL.setVisibility(View.VISIBLE);

			TextView tv = (TextView) drugRL.findViewById(R.id.drug_list_item_tv);
			tv.setText(ie.getName());
		}

		return rl;
    }
    
    private int getSignificanceImage(int signif) {
    	int i;
    	switch(signif) {
    	case 1:
    		i = R.drawable.significance1;
    		break;
    	case 2:
    		i = R.drawable.significance2;
    		break;
    	case 3:
    		i = R.drawable.significance3;
    		break;
    	case 4:
    		i = R.drawable.significance4;
    		break;
    	// Any level outside 1 to 4, including 0 or negative, uses the level 5 image.
    	default:
    		i = R.drawable.significance5;
    		break;
    	}

    	return i;
    }
}
