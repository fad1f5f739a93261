/*
 * Lists the journals of a journal category below a banner row at position 0, so list position p
 * shows journal p - 1. The journals are loaded once into a Vector by the constructor. The row
 * whose position equals curSelectedJournal is drawn with the selected background and white text,
 * and the banner is built from the category's banner image in the same way as the index list.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class JournalListModel extends ListModel {
	private Activity activity;
	private JournalCategory category;
	private Vector<Journal> journals = new Vector<Journal>();
	/**
	 * Holds a list position that includes the banner offset, not a journal index; -1 means nothing
	 * is selected.
	 */
	private int curSelectedJournal = -1;

	public JournalListModel(Activity activity, JournalCategory category) {
		this.activity = activity;
		this.category = category;
		// The category fills the vector here, and nothing in this class reloads it later.
		category.getJournals(activity, journals);
	}
    // disable highlighting of banner
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return position > 0; // disable first item, the banner
	}

	@Override
	public int getCount() {
		// Example: 3 journals give 4 rows.
		return journals.size() + 1; // banner
	}

	@Override
	public Object getItem(int position) {
		// Position 0 would ask for index -1; getView calls this only for positions above 0.
		return journals.get(position - 1); // banner
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, 
									R.layout.index_node_list_item_rl);
		LinearLayout listItemLL = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		LinearLayout bannerLL = (LinearLayout) rl.findViewById(R.id.banner_ll);
		
		if (position == 0) {
			listItemLL.setVisibility(View.GONE);
			bannerLL.setVisibility(View.VISIBLE);
			setJournalsBanner(rl);
		} else {
			Journal j = (Journal) getItem(position);	
			listItemLL.setVisibility(View.VISIBLE);
			bannerLL.setVisibility(View.GONE);
			
			// Rows are recycled, so the background and text color are set on every row, for both
			// the selected and the normal case.
			listItemLL.setBackgroundResource(position == curSelectedJournal ?
	                R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
			
			TextView tv = (TextView) listItemLL.findViewById(R.id.index_list_item_tv);	
			tv.setTextColor(position == curSelectedJournal ? Color.WHITE : Color.BLACK);
			tv.setText(j.getTitle(activity));
			
			ImageView iv = (ImageView) listItemLL.findViewById(R.id.index_list_item_iv);
			iv.setImageResource(R.drawable.index_file);
		}
		return rl;
	}
	
	/**
	 * Same frame selection as the index banner: tab frame in tab mode, phone frame in portrait,
	 * neither in landscape; the image is set only outside single-channel mode.
	 */
	private void setJournalsBanner(ViewGroup vg) {
    	FrameLayout phonePortFL = (FrameLayout) vg.findViewById(R.id.banner_phone_port_fl);
    	FrameLayout tabFL = (FrameLayout) vg.findViewById(R.id.banner_tab_fl);
    	ImageView ivForCatBanner = null;
    	
    	boolean isSingleChannel = UBActivity.isSingleChannel(activity);
    	if (UBActivity.getTabMode()) {
    		if (phonePortFL != null) {
    			phonePortFL.setVisibility(View.GONE);
    		}
			if (tabFL != null) {
				tabFL.setVisibility(View.VISIBLE);
			}
    		if (!isSingleChannel) {
    			ivForCatBanner = (ImageView) tabFL.findViewById(R.id.tab_iv);
    		}
    	} else {
    		if (tabFL != null) {
    			tabFL.setVisibility(View.GONE);
    		} 
    		if (UBActivity.isLandscape(activity)) {
    	    	if (phonePortFL != null) {
    	    		phonePortFL.setVisibility(View.GONE);
    	    	}
    		} else {
				if (phonePortFL != null) {
					phonePortFL.setVisibility(View.VISIBLE);
				}
	    		if (!isSingleChannel) {
	    			ivForCatBanner = (ImageView) phonePortFL.findViewById(R.id.phone_port_iv);
	    		}
    		}
    	}
    	
    	if (ivForCatBanner != null) {
			byte[] imageData = category.getPropertyBytes(activity, "banner1242");
			if (imageData != null) {
				BitmapDrawable bd = 
					new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(imageData));
				ivForCatBanner.setImageDrawable(bd);
			}
    	}
    }
	
	/**
	 * Only stores the position and triggers no redraw; the highlight changes when rows are next
	 * drawn.
	 */
	public void setCurSelectedJournal(int position) {
		curSelectedJournal = position;
	}

}
