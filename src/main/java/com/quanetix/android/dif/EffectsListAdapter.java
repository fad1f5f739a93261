/*
 * EffectsListAdapter lists additive effects. Each row shows the involved drug names joined by " +
 * " and either the combined or the single-drug effect text. refresh collects drug codes, either
 * from all selected drugs when given null or from one drug's id map. It decides whether
 * single-drug text applies, then replaces the list with DIFDB.getAdditiveEffects for those codes.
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

public class EffectsListAdapter extends BaseAdapter {
	
	private UBActivity activity;
	private ArrayList<EffectItem> effectItems;
	private DIFDB difDB;
	private Handler listDoneLoadingHandler;
	
	
	public EffectsListAdapter(UBActivity activity, ArrayList<EffectItem> effectItems, Handler listDoneLoadingHandler) {
		super();
		this.activity = activity;
		this.effectItems = effectItems;
		this.listDoneLoadingHandler = listDoneLoadingHandler;
		difDB = DIFDB.getInstance(activity);
	}
	
	
	@Override
	public int getCount() {
		return effectItems.size();
	}

	@Override
	public Object getItem(int position) {
		return effectItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the current effect item
		EffectItem effect = effectItems.get(position);    
        boolean first = true;
        String drugs = "";
        // The first flag keeps a separator off the front. {3:"A", 9:"B"} gives "A + B", in HashMap
        // iteration order.
        for (Integer drugID : effect.getDrugs().keySet()) {
        	if (!first)
        		drugs += " + ";
        	drugs += DIFActivity.drugReplaces(effect.getDrugs().get(drugID));
        	first = false;
        }
        
        //this is the view we want shown
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.effects_list_item_rl,null);
       
        TextView drugNameA = (TextView) view.findViewById(R.id.drug_a_tv);
        
        TextView effectText = (TextView) view.findViewById(R.id.effect_tv);
     
        drugNameA.setTypeface(null, Typeface.BOLD);
      
        drugNameA.setText(drugs); 
        // Combined text is shown only when the selection does not hold exactly one drug and the
        // item is not flagged single. With three drugs selected and the flag false, getEffect is
        // shown.
        if ( ! (DIFSelectedDB.getInstance(activity).size() == 1) &&
        	effect.getIsSingleEffect() == false) 
        	effectText.setText(effect.getEffect()); 
        else
        	effectText.setText(effect.getSingleEffect());
        
        return view;
    }

	
    public void refresh(Drug drug) {
        boolean isSingleEffect = false;
        ArrayList<String> selectedCodes = new ArrayList<String>();
		// With null, all selected drugs are used, and single-drug mode applies only when exactly
		// one drug is selected.
		if (drug == null) {
			selectedCodes = DIFSelectedDB.getInstance(activity).getSelectedDrugCodes(activity);
				if (DIFSelectedDB.getInstance(activity).size() == 1) {
					isSingleEffect = true;
				}
		}
		else {
				// A specific drug always uses single-drug mode. Its codes are the keys of its map,
				// meaning its own id plus any added through addDrug.
				isSingleEffect = true;
			for (Integer drugCode: drug.getDrugs().keySet()) {
				selectedCodes.add("" + drugCode);
			}
		}
        ArrayList<EffectItem> effects = difDB.getAdditiveEffects(selectedCodes,isSingleEffect);
        // The old list is replaced outright before the view is notified.
        effectItems = effects;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	private void addFakeEffects() {
		String fakeEffect = "blah blah blah balhh blah blah blah blah balhh blah" +
   			 "blah blah blah balhh blah blah blah blah balhh blah" +
   			 "blah blah blah balhh blah blah blah blah balhh blah" +
   			 "blah blah blah balhh blah blah " +
   			 "222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ";
		String fakeName = "this is my effect name";
   	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));
	effectItems.add(new EffectItem(123, "single effect", fakeEffect, 123456, fakeName));

	}

}
