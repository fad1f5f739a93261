/*
 * Shows the full drug list with a search bar and lets the user tick drugs on and off, reporting
 * each tap to the hosting activity through DrugSelectedListener. onAttach casts the activity to
 * that listener, so the callback is in place before the list's click handler can run. Typing
 * filters the list through the shared drug database and refreshes the adapter. After a tap the
 * search text is cleared, and the resetList flag makes that one clear skip reloading the list.
 * Touching outside the search field, or leaving it, hides the soft keyboard.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;

public class AllDrugsFragment extends Fragment {
	
	private ListView allDrugsLV;
	private DrugListAdapter drugListAdapter = null;
	private DIFDB difDB;
	/**
	 * Replaced by the shared instance in onCreateView.
	 */
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
	private EditText drugSearchBar;
	private LinearLayout clearSearch;
	
	private RelativeLayout drugsRL;
	private RelativeLayout interactionsView;
	public DrugSelectedListener mCallback;
	/**
	 * True means emptying the search text reloads the full list; a tap sets it false so the clear
	 * that follows leaves the list as it is.
	 */
	private boolean resetList = true;
	
	// Container Activity must implement this interface
	public interface DrugSelectedListener {
		public void onDrugSelected(int drugPosition);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = this.getActivity();
		difDB = DIFDB.getInstance(activity);
		selectedDB = DIFSelectedDB.getInstance(activity);
		
		drugsRL = (RelativeLayout)inflater.inflate(R.layout.all_drugs_fragment, null);
		// Listeners are attached only to views present now; views added later do not hide the
		// keyboard.
		setupUI(drugsRL);
		
		interactionsView = (RelativeLayout)inflater.inflate(R.layout.interactions_view_group, null);		
		TextView tv = (TextView)interactionsView.findViewById(R.id.index_title_text);
		tv.setText("Interactions");
		drugSearchBar = (EditText)drugsRL.findViewById(R.id.drug_search_bar_et);
		clearSearch = (LinearLayout)drugsRL.findViewById(R.id.search_clear_ll);
		
		drugListAdapter = new DrugListAdapter(activity, difDB.getAllDrugs(activity), drugListHandler, false);
		
		allDrugsLV = (ListView)drugsRL.findViewById(R.id.all_drugs_lv);
		allDrugsLV.setEmptyView(drugsRL.findViewById(R.id.empty_all_drugs));
		allDrugsLV.setDivider(this.getResources().getDrawable(R.drawable.list_divider));
		allDrugsLV.setDividerHeight(3);
    	allDrugsLV.requestFocus();
    	allDrugsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		allDrugsLV.setAdapter(drugListAdapter);
		
        allDrugsLV.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// The tick image is toggled on the tapped row itself, so the row shows the change
				// before the adapter next refreshes.
				Drug drug = (Drug)drugListAdapter.getItem(pos);
				ImageView selectedImage = (ImageView)arg1.findViewById(R.id.selected_iv);
				if (selectedDB.isSelected(drug)) {
					selectedImage.setVisibility(View.INVISIBLE);
					selectedDB.removeDrug(drug);
					
					mCallback.onDrugSelected(pos);
					// Must be set before setText so the watcher sees the flag on the empty text it
					// triggers.
					resetList = false;
					drugSearchBar.setText("");
				}
				else {
					selectedImage.setVisibility(View.VISIBLE);
					selectedImage.setImageResource(R.drawable.dif_checked);
					difDB.addToSelectedDrugsByName(drug);
					
					mCallback.onDrugSelected(pos);	
					resetList = false;
					drugSearchBar.setText("");
				}
			}
		});
		
		clearSearch.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				drugSearchBar.setText("");
				// Reloads explicitly so the full list comes back even if the watcher skipped the
				// reload because resetList was false.
				drugListAdapter.setDrugItems( difDB.clearSearch());
				drugListAdapter.refresh( DrugListAdapter.RefreshType.All);				
			}
		});
		
		setupSearchBar();
		return drugsRL;
		
	}

	private void setupSearchBar() { 
		drugSearchBar.setVisibility( View.VISIBLE);
		clearSearch.setVisibility( View.GONE);
		
		drugSearchBar.addTextChangedListener( new TextWatcher() {
			private String formerJumpToText = "";

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int count) {
				formerJumpToText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// Empty text hides the clear button; if a tap set resetList false, the flag is
				// restored and this one change does no reload.
				if (s.toString().equals("")) {
					clearSearch.setVisibility( View.GONE);
					if (resetList) {}
					else {
						resetList = true;
						return;
					}
				} else {
					clearSearch.setVisibility( View.VISIBLE);
				}
				String newText = s.toString();				
				// Empty text restores the full list; otherwise the whole current text is searched.
				drugListAdapter.setDrugItems( newText.equals("") ? difDB.clearSearch()
						: difDB.searchDrugs( newText));
				drugListAdapter.refresh( DrugListAdapter.RefreshType.All);
			}
		});
		View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
		drugSearchBar.setOnFocusChangeListener(ofcListener); 
	}

	/**
	 * Given to the adapter; every message is accepted and nothing is done with it.
	 */
	private Handler drugListHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	public void setupUI(View view) {
		//Set up touch listener for non-text box views to hide keyboard if user clicks outside of box.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return false;
				}
			});
		}

		//If a layout contains others layouts, we need to do for each children
		if (view instanceof ViewGroup) {
			// Recurses depth-first, so every non-EditText descendant of the given view gets the
			// listener.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	private class MyFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hides the keyboard only when the search bar loses focus.
			if ( (v.getId()==R.id.drug_search_bar_et) && !hasFocus) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	// Make sure the container activity has implemented the callback interface
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A ClassCastException from an activity that does not implement the listener is
			// rethrown as a RuntimeException naming that activity.
			mCallback = (DrugSelectedListener) activity;
		} catch(Exception e) {
			throw new RuntimeException(activity.toString()
					+ " must implement DrugSelectedListener");
		}
	}
	
	/**
	 * Needs onCreateView to have run, since the adapter is created there.
	 */
	public void refresh() {
		drugListAdapter.refresh( DrugListAdapter.RefreshType.All);
	}
	
	public void clearAndResetFindDrugsList() {
		// Goes through the text watcher, which reloads the full list only when resetList is true.
		drugSearchBar.setText("");
	}

}
