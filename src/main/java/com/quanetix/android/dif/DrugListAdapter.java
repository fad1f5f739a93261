/*
 * DrugListAdapter backs a list of Drug rows in two modes. On the full list, each row shows the
 * drug name, with a check mark only when DIFSelectedDB reports the drug as selected. On the
 * selected tab, each row shows the name passed through drugReplaces followed by all its generics.
 * Tapping the category icon sends the drug to the handler and, in tab mode, moves a one-row
 * highlight whose position is kept in the static curSinglePos. refresh reloads the selected drugs
 * from the database when asked.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatIcon;

import java.util.ArrayList;

public class DrugListAdapter extends BaseAdapter {
	
	private ArrayList<Drug> drugItems;
	/**
	 * The constructor replaces this with the shared DIFSelectedDB.getInstance.
	 */
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
    private CatIcon catIcon;
    private boolean selectedTab=false;
    public static int CUR_SINGLE_NONE = -1;
    /**
     * Static, so every instance of the adapter shares one highlighted position. CUR_SINGLE_NONE
     * (-1) means no row is highlighted.
     */
    public static int curSinglePos = CUR_SINGLE_NONE;
    private Activity activity;
    private Handler drugListHandler;
    private Drawable bd;
    private DrugListAdapter dla = this;
    
    
	public DrugListAdapter(Activity activity, ArrayList<Drug> drugItems, Handler drugListHandler, boolean selectedTab) {
		super();
		this.activity = activity;
		this.drugItems = drugItems;
		this.drugListHandler = drugListHandler;
		selectedDB = DIFSelectedDB.getInstance(activity);
		this.selectedTab = selectedTab;
		// The drawable is built once here and set on every row's category image.
		catIcon = new CatIcon(activity, activity.getString(R.string.dif_category_name), -1, false); 
		bd = catIcon.getBd();
	}
	
	
	@Override
	public int getCount() {
		return drugItems.size();
	}

	@Override
	public Object getItem(int position) {
		return drugItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        //get the current drug
        final Drug drug = drugItems.get(position);    
        
        //this is the view we want shown
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not used.
        View view = inflater.inflate(R.layout.drug_list_item_rl_new,null);
       
        LinearLayout drugLL = (LinearLayout) view.findViewById(R.id.drug_ll);
        TextView drugName = (TextView) view.findViewById(R.id.drug_tv);		
        ImageView catIV = (ImageView) view.findViewById(R.id.cat_iv);
        ImageView selectedImage = (ImageView) view.findViewById(R.id.selected_iv);
        
       
    	
    	// INVISIBLE, rather than GONE, keeps the image's space, so names line up whether checked
    	// or not.
    	if (!selectedTab) {
	        if (selectedDB.isSelected(drug)) {
	        	selectedImage.setVisibility(View.VISIBLE);
	        	selectedImage.setImageResource(R.drawable.dif_checked);
	        }
	        else {
	        	selectedImage.setVisibility(View.INVISIBLE);
	        }
	    }
        
        if (selectedTab ) {
        	selectedImage.setVisibility(View.VISIBLE);
        	selectedImage.setImageResource(R.drawable.dif_checked);
        	// On this tab every listed drug is selected, so the check mark is always shown.
        	drugName.setText(DIFActivity.drugReplaces(drug.getName()) + " " + selectedDB.getAllGenerics(drug));  
        		// Puts the highlight back when the highlighted row is rebuilt, for example after
        		// scrolling.
        		if (curSinglePos == position && UBActivity.getTabMode()) {
        			drugLL.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection));
        		}
        		catIV.setImageDrawable(bd);
        	catIV.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

				// The handler receives the tapped Drug as msg.obj.
				Message msg = new Message();
				msg.obj = drug;
				drugListHandler.sendMessage(msg);
				
        		// getChildAt takes an index among the rows now on screen, so the old position is
        		// offset by the first visible position. With curSinglePos 12 and first visible 10,
        		// child 2 is cleared.
        		if (curSinglePos != CUR_SINGLE_NONE && UBActivity.getTabMode()) {
        			// Clears the old highlight on its row if that row is currently on screen.
        			View oldRow = parent instanceof AdapterView ? parent.getChildAt(curSinglePos - ((AdapterView<?>) parent).getFirstVisiblePosition()) : null;
        			// A row that has scrolled off screen gives null and is skipped. Its rebuilt
        			// view will read the new curSinglePos.
        			if (oldRow != null) {
        				oldRow.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.white)); 
        			}
        		}
        		// Set before highlighting so that later getView calls redraw the highlight on this
        		// row.
        		curSinglePos = position;
        		if (curSinglePos == position && UBActivity.getTabMode()) {
        			drugLL.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection)); 
        		}
						
				}
        	});
        }
        else {
        	drugName.setText(drug.getName());
        }
                
        return view;
    }

	public void refresh(RefreshType refreshType ) {		
		// SELECTED replaces the list with the drugs now in DIFSelectedDB. Any other type keeps the
		// current list and only notifies the view.
		if (refreshType == refreshType.SELECTED) {
			drugItems = selectedDB.getSelectedDrugs(activity);
		}
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	public static enum RefreshType{
		All,SELECTED
	}

	/**
	 * Does not notify the view, so call refresh afterwards to redraw.
	 */
	public void setDrugItems(ArrayList<Drug> drugItems) {
		this.drugItems = drugItems;
	}
	
	public ArrayList<Drug> getDrugItems() {
		return drugItems;
	}

}
