/*
 * Shows a search screen built around a SearchView and can start a full-text or index search
 * straight away from text passed in the launching intent. When the SearchView picks a result, it
 * posts an IndexEntry to recLaunchHandler. The handler turns it into a Record and either opens
 * RecordActivity or ExamActivity, or, when this screen was launched from a record, returns the
 * record as result 1 and finishes. onActivityResult sends recognized speech either to a one-shot
 * search or into the search box, depending on widgetSearch.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends UBActivity {
	
	/**
	 * Created in onCreate; the handler, onActivityResult and onKeyDown all use it afterwards.
	 */
	private SearchView sv;

	/**
	 * Read from the extras in onCreate; decides whether recognized speech searches at once or only
	 * fills the search box.
	 */
	private boolean widgetSearch = false;
	/**
	 * True when the intent carries a record extra; chosen results are then handed back to the
	 * caller instead of opening a new screen.
	 */
	private boolean comingFromRecordActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras();
		// Worked out before the view is built because the SearchView constructor takes it as its
		// last argument.
		boolean fulltextSearch = false;
		if ( b != null ) {
			String searchData = (String) b.get(IntentExtraField.search_data.name());
			if ( searchData != null )
				fulltextSearch =  true;
		}

		// setup the actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// setup the view
		LayoutInflater li = getLayoutInflater();
		LinearLayout searchViewLL = (LinearLayout) li.inflate(R.layout.search_view_ll, null);
		
		// check for the presence of a speech recognition app
		PackageManager pm = getPackageManager();
		@SuppressWarnings("unused")
		List<ResolveInfo> info = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		LinearLayout searchFilterLL = (LinearLayout) li.inflate(R.layout.search_filter_ll, null);

		// recLaunchHandler is a field initializer, so it already exists when it is passed here.
		sv = new SearchView( this, searchViewLL, searchFilterLL, null, recLaunchHandler, false, fulltextSearch );

		// now we show the top-level (index, list) view
		setContentView( sv );
		
		// the search box
		EditText et = (EditText) findViewById( R.id.search_et );

		UBAndroid app = (UBAndroid) getApplication();

		
		// read the launch options from the intent extras
		if ( b != null ) {
			widgetSearch = b.getBoolean(IntentExtraField.widget_search.name());		
			// Only whether the record string is present matters, not its value.
			comingFromRecordActivity = b.getString(IntentExtraField.record.name()) != null;
			
	    	// if we have search data
			String search_data = (String) b.get(IntentExtraField.search_data.name());
			// For example, search_data "heart" puts "heart" in the box, then runs a full-text
			// search if that resource exists, otherwise an index search thread on the same text.
			if ( search_data != null ) {
				et.setText( search_data, TextView.BufferType.EDITABLE);

		    	// use the fulltext search if it's available
				if ( hasFulltextSearchResource() ) {
					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_fulltext, et.getText().toString(), getClass().getSimpleName(), "");
					sv.fulltextSearch(this);
				} else {
					// otherwise, search the index
					app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, et.getText().toString(), getClass().getSimpleName(), "");
					sv.startSearchThread(et.getText().toString());
				} 
			} 
		} else {
			// With no extras, only the analytics event is logged, with empty text; no search is
			// started.
			app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.search_index, "", getClass().getSimpleName(), "");
		}
		et.requestFocus();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// don't save the search state
	}

	private Handler recLaunchHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A message with no IndexEntry is ignored.
			IndexEntry ie = (IndexEntry) msg.obj;
			if ( ie != null ) {
				// get the content category from the db
				Context ctx = SearchActivity.this;
				ContentCategory cc = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, ie.getCatCode());
				Record r = Record.createRecord(ctx, ie.getUrl(), cc, null);
				// Copying the search string onto the record lets the opened record see what was
				// searched for.
				if (ie.getSearchString() != null )
					r.setSearchString(ie.getSearchString());
				
		    	Intent i = new Intent();

		    	// if it's an exam, we need to bring it up in the ExamActivity
		    	if ( r.getType(ctx) == 2 ) {
		    		i.putExtra(IntentExtraField.record.name(), r);
		    		if ( comingFromRecordActivity ) {
		    			// return the exam along with its link
		    			i.putExtra(IntentExtraField.exam_link.name(), ie.getUrl());
		    			// Result code 1 with the record extra and the entry's URL as exam_link
		    			// tells the calling activity which exam was chosen.
		    			setResult(1, i);
		    			finish();
		    		} else {
		    			i.setClass(SearchActivity.this, ExamActivity.class);
		    			startActivityForResult(i, 0);
		    		}
		    	} else {
		    		// any other record type
		    		i.putExtra(IntentExtraField.record.name(), r);

		    		if ( comingFromRecordActivity ) {
		    			// pass the record back to the RecordActivity
		    			setResult(1, i);
		    			finish();
		    		} else {
		    			i.setClass(SearchActivity.this, RecordActivity.class);
		    			startActivityForResult(i, 0);
		    		}
		    	}
			}
			// Returning false lets Handler.handleMessage run after this callback.
			return false;
		}
	});

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check to see if we're doing the speech-to-text recognition
		if ( requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			// use the best match from the speech-to-text engine
			ArrayList<String> writing = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if ( writing != null && writing.size() > 0 ) {
				if ( widgetSearch ) {
					// search for the text right away
					sv.doOneShotSearch( writing.get(0) );
				} else {
					// put the text in the search box
					EditText et = (EditText) findViewById( R.id.search_et );
					et.setText( writing.get(0) );
				}
			}
		} else { 			
			// data may be null here, so the extras are read only when data exists.
			Bundle b = null;
			if ( data != null )
				b = data.getExtras();			
			if ( b != null ) {
				String searchIntent = b.getString(IntentExtraField.goto_search.name());		
				// A goto_search extra makes this return early, without calling UBActivity's
				// handling; any other result goes to super.
				if ( searchIntent != null ) {
					return;
				}
			}
			super.onActivityResult(requestCode, resultCode, data );
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the filter view is showing switches back to the main view and consumes the
		// key; otherwise the default Back behaviour applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)  && sv.isOnFilterView() ) {
			sv.switchView(false);
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up button just finishes this activity, returning to whatever screen launched it.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
}
