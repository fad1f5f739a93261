/*
 * Presents a HistoryMedlineDB as list rows: the count, the items and every removal go straight to
 * that store, and the store's sorted list supplies the item at each position. Each row is a
 * RelativeLayout from ListModel's getRelativeLayout using the record_list_item_rl layout, with its
 * background and text color set on every call before the icon and title are filled in.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.model.ListModel;

public class HistoryMedlineDBListModel extends ListModel {

	private HistoryMedlineDB hmdb = null;
	private Activity activity;
	public HistoryMedlineDBListModel(Activity a,HistoryMedlineDB m){
		super();
		activity = a;
		hmdb = m;
	}
	public void addRecord(FavMedRecord newRec) {}
	public void rotateHistory(){hmdb.rotateHistory();}
	public void remove(FavMedRecord fmr) {hmdb.removeRec(fmr);}
	public void removeAll() {hmdb.removeAll();}
	public boolean containsRecord(Context c,FavMedRecord fmr) {return hmdb.contains(c, fmr);}
	public void refreshFromDB() {}
	public void setCurSelectedItem(int curSelectedItem) {}
	@Override
	public int getCount() {return hmdb.size();}
	@Override
	public Object getItem(int position) {return hmdb.getList().get(position);}
	@Override
	public long getItemId(int position) {return position;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavMedRecord fmr = (FavMedRecord)getItem(position);
		RelativeLayout rl = getRelativeLayout(activity,convertView, R.layout.record_list_item_rl);
		ImageView view = (ImageView) rl.findViewById(R.id.record_list_item_iv);
		TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
		RelativeLayout relLayout = (RelativeLayout)rl.findViewById(R.id.record_list_item_rl);
		relLayout.setBackgroundResource(R.drawable.list_selector_normal_grad);
		tv.setTextColor(Color.BLACK);
		FavoritesAndMedlineModel.setListItemIcon(activity, fmr, rl);
		tv.setText(fmr.getTitle(activity));		
		return rl;
	}
}
