package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.model.RecentListModel;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used to manage the interactions with the views for a single record.
 */
public class RecordView {
	protected static final String TAG = "RecordView";
	protected UBActivity activity;
	protected FrameLayout wvFL = null;
	protected WebView wv = null;
	protected Record r = null;
	
	protected RecentListModel recentModel = null;
	protected RecordDBListModel historyModel = null;
	protected RecordDBListModel favoritesModel = null;
	protected NotesListAdapter notesAdapter = null;
	protected FrameLayout journalTOCViewFL = null;
	protected JournalTOCView journalTOCView = null;
	
	protected RelativeLayout recordTitleRL = null;
	protected TextView recordTV = null;
	protected TextView catTV = null;
	protected LinearLayout bottomRecButtonsLL = null;
	protected Button crosslinksB = null;
	protected Button favB = null;
	protected Button sectionsB = null;
	protected Button notesB = null;
	protected Button findInPageB = null;
	protected Button calculatorsB = null;
	protected Button tagB = null;
	
	protected OnClickListener crosslinksOCL = null,
		favoritesOCL = null,
		sectionsOCL = null,
		notesOCL = null,
		findInPageOCL = null,
		calculatorOCL = null,
		tagOCL = null;
	
	/* url kept until the page has finished loading, used to find the anchor to jump to */
	protected String urlForLaterLoading = null;
	
	protected Handler navigationHandler,
		dataLoadedHandler,
		updateNotesHandler,
		updateSectionsIndexHandler,
		fulltextSearchHandler,
		updateSectionsIndexNewRecord;
	protected Handler glimpseDialogHandler = null;
	
	protected ViewGroup recordViewVG;
	protected boolean showingFind = false;
	
	/* used to manage onClicks from the various pieces */
	protected RecordViewClient rvc;
	protected HashMap<RecordViewClient.CallbackType, Handler> handlers;
	protected Handler postLoadHandler;	// runs the page scripts once loading has finished

	/**
	 * for notifying various managers of different events
	 */
	public enum CallbackType{
		NAVIGATION,
		DATA_LOADED,
		UPDATE_ACTION_BAR,
		UPDATE_NOTES,
		UPDATE_SECTIONS_INDEX,
		UPDATE_SECTIONS_NEW_RECORD 
	}
	
	/**
	 * An enum for setting up what different parts to provide based on the configuration of the
	 * screen.
	 */
	public enum LayoutConfig{
		tablet_land,
		tablet_port,
		non_tablet_land,
		non_tablet_port,
		none
	}
	
	/**
	 * Keys used in Message Bundles to specify what is happening, and as key to other data 
	 * inside the bundles.
	 *
	 */
	public enum BundleKey{
		NOTE_ID,
		SECTIONS_NAV,
		SECTIONS_ARRAY,
		CROSSLINKS_NAV,
		CROSSLINKS_ARRAY,
		RECENTLY_VIEWED,
		WEB_LINK,
		INTERNAL_WEB_LINK,
		MAILTO, 				//UBA has been asked to send an email
		PHONE, 					//UBA has been asked to call a phone number
		IMAGE_LINK_INFO,
		FAVORITE_ADDED, FAVORITE_REMOVED,
		AUDIO_MEDIA_URL,		//UBA has been asked to play an audio file
		VIDEO_MEDIA_URL,
		SEARCH_LINK,			//UBA has been asked to perform a search
		GLIMPSE_LINK,			//UBA has been asked to perform a Glimpse reference search
		MEDLINE_LINK,			//UBA has been asked to perform a Medline reference lookup
		BUY_ACTION,
		OPEN_INDEX, 
	}
	
	public RecordView(){
	}
	
	public RecordView(UBActivity a, ViewGroup v,
			Handler navigationHandler,
			Handler dataLoadedHandler,
			Handler updateActionBarHandler,
			Handler updateNotesHandler,
			Handler updateSectionsIndexHandler,
			Handler updateSectionsIndexNewRecord,
			Handler fulltextSearchHandler,
			Handler glimpseDialogHandler){
		
		activity = a;
		this.navigationHandler = navigationHandler;
		this.dataLoadedHandler = dataLoadedHandler;
		this.updateNotesHandler = updateNotesHandler;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
		this.updateSectionsIndexNewRecord = updateSectionsIndexNewRecord;
		this.glimpseDialogHandler = glimpseDialogHandler;
		
		recentModel = new RecentListModel(a);
		historyModel = new RecordDBListModel(a, new HistoryDB(a));
		favoritesModel = new RecordDBListModel(a, new FavoritesDB(a));
		
		recordViewVG = v;

		wv = (WebView) recordViewVG.findViewById(R.id.wv);
		
		/*
		 * create handlers for the various onClick callbacks that the
		 * RecordViewClient should act on
		 */
		handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		postLoadHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				// urlForLaterLoading is set only when an IndexRecord's HTML is loaded, and it is
				// cleared below, so a later load-finished event with no new record does nothing
				// here.
				if(urlForLaterLoading != null){
					if(UBActivity.hasNotesResource(activity)){
						wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
						wv.loadUrl("javascript: $(document).taphold(function(event) {alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)));});");
					}
					wv.loadUrl("javascript: pageScrollListener()");
					String anchor = null;
					// An anchor stored on the record wins over the fragment of the URL, which is
					// only a fallback.
					if(!r.getAnchor().equals("")){
						anchor = r.getAnchor();
					} else {
						// For "a.html#page3", split gives ["a.html", "page3"] and the anchor is
						// "page3"; a URL ending in "#" gives one part, so no anchor is used.
						if(urlForLaterLoading.contains("#")){
							String[] urlParts = urlForLaterLoading.split("#");
							if(urlParts.length > 1)
								anchor = urlParts[1];
						}
					}
					if(anchor != null){
						jumpToAnchorWithJS(anchor);
					}
					// This is cleared before the highlight step so that the page scripts are
					// applied only once per load.
					urlForLaterLoading = null;
					if(r.getSearchString() != null){
						highlightWords(r.getSearchString());
					}
				}
				return false;
			}
		});
		handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				setRecord((Record)msg.obj);
				return false;
			}}));
		handlers.put(RecordViewClient.CallbackType.new_section, new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				setSection((String)msg.obj);
				return false;
			}}));
		handlers.put(RecordViewClient.CallbackType.note_edit, new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg)  {
				Context c = activity.getApplicationContext();
				String noteid = (String) msg.obj;
				// The note id comes from the page as a string; a value that is not a number makes
				// parseInt throw NumberFormatException.
				int realNoteid = Integer.parseInt(noteid);
				NotesDB ndb = new NotesDB(c);
				Note n = ndb.getNoteById(c, realNoteid);
				NotesView nv = new NotesView(activity, notesHandler, n);
				nv.showNotesDialog(nv);
				return false;
			}}));
		
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		
		handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				// Page scripts run 400 ms after loading finishes, not at once, so the page has a
				// moment to settle before notes, the scroll listener and the anchor jump are
				// applied.
				postLoadHandler.sendMessageDelayed(new Message(), 400);
				RelativeLayout rl = (RelativeLayout)  recordViewVG.findViewById(R.id.progress_wheel_rl);
				rl.setVisibility(View.GONE);
				if(wvFL != null){
					wvFL.setVisibility(View.VISIBLE);
				}
				return false;
			}}));
		
		rvc = new RecordViewClient(activity, handlers);

		// This must run after rvc is built, because it installs rvc as the WebViewClient and hands
		// it to the chrome client.
		setNewRecordViewGroup(recordViewVG);
	}
	
	/**
	 * Returns the layout configuration for the current device mode and orientation.
	 * @param a
	 */
	public static LayoutConfig getLayoutConfig(UBActivity a){
		if(UBActivity.getTabMode())
			return UBActivity.isLandscape(a) ? LayoutConfig.tablet_land : LayoutConfig.tablet_port;
		else
			return UBActivity.isLandscape(a) ? LayoutConfig.non_tablet_land : LayoutConfig.non_tablet_port;
	}
	
	/**
	 * This sets up the record view for the new view group, so that it can be used in the correct required layout
	 */
	public void setNewRecordViewGroup(ViewGroup v){
		recordViewVG = v;
		wv = (WebView) v.findViewById(R.id.wv);
		/* remove the view if it was there */
		if(journalTOCViewFL != null){
			journalTOCViewFL.removeAllViews();
		}
		journalTOCViewFL = (FrameLayout) v.findViewById(R.id.journal_toc_lv_fl);
		journalTOCViewFL.removeAllViews();
		// One JournalTOCView is kept across view-group changes, and only its list view is moved.
		if(journalTOCView == null)
			journalTOCView = new JournalTOCView(activity);
		journalTOCViewFL.addView(journalTOCView.getListView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
		/* WebChromeClient implements interactions with javascript */
		wv.setWebChromeClient(new RecordWebChromeClient(activity, 
				rvc,
				updateSectionsIndexHandler, 
				notesHandler, 
				glimpseDialogHandler,
				fulltextSearchHandler));
		 
		/* manages the interactions with links etc */
		wv.setWebViewClient(rvc);
        
        WebSettings ws = wv.getSettings();
        
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setBuiltInZoomControls(true);
        
        /* get rid of that built in display */
        ws.setDisplayZoomControls(false);
        
        /* take focus on touch if the view does not have it yet */
        wv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Focus is requested on both down and up; returning false leaves scrolling,
                    // zoom and link taps to the WebView.
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }

                return false;
            }
        });
        
		catTV = (TextView) v.findViewById(R.id.category_tv);
		recordTitleRL = (RelativeLayout) v.findViewById(R.id.record_title_rl);
		recordTV = (TextView) v.findViewById(R.id.record_title_tv);
		bottomRecButtonsLL = (LinearLayout) v.findViewById(R.id.rec_buttons_ll);
		crosslinksB = (Button) v.findViewById(R.id.crosslinks_b);
		favB = (Button) v.findViewById(R.id.favorite_b);
		sectionsB = (Button) v.findViewById(R.id.sections_b);
		notesB = (Button) v.findViewById(R.id.notes_b);
		findInPageB = (Button) v.findViewById(R.id.find_in_page_b);
		calculatorsB = (Button) v.findViewById(R.id.calculators_b);
		tagB = (Button) v.findViewById(R.id.tag_b);
	}
	
	public void setRecord(final Record newR){
		setRecord(newR, true);
	}
	
	public void setRecord(final Record newR, boolean addToRecentAndHistory){
		if(newR != null){
			/* if this is a new category - open the activity */
			if(r != null 
					&& r.getCatCode() != newR.getCatCode()){
				Intent i = new Intent();
				i.setClass(activity, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
				i.putExtra(UBActivity.IntentExtraField.record.name(), newR);
				activity.startActivityForResult(i, 0);
			} else {
				r = newR;

				setUpRecordHeader();
				
				if(r != null){
					// The current URL starts as the record's base URL, and section jumps change it
					// later; processHTML below depends on it being set first.
					r.setCurUrl(newR.getUrl());
					
					if(!(r instanceof Journal)){
						RelativeLayout rl = (RelativeLayout) recordViewVG.findViewById(R.id.progress_wheel_rl);
						rl.setVisibility(View.VISIBLE);
						if(wvFL != null){
							wvFL.setVisibility(View.GONE);
						}
					}
					
					/* do statistics */
					Category cat = r.getCategory(activity);
					if(cat != null){
						Statistics stats = new Statistics();
						stats.incrementCount(activity, cat.getName(), r.id);}
					
					/* tell the sections index about the new record */
					if(r instanceof IndexRecord){
						
						rvc.setCurrentRecord(r);	// the RecordViewClient handles page loading
						
						final IndexRecord ir = (IndexRecord) newR;
						Message msg = new Message();
						msg.obj = ir;
						if(ir != null){
							msg.setTarget(updateSectionsIndexNewRecord);
							msg.sendToTarget();
						}
					}
					
					/* process the HTML after the current URL (above) is set */
					r.processHTML(activity);
					
					/* log firebase analytics - log opening a topic page */
					if(cat != null && r != null){
						UBAndroid app = (UBAndroid) activity.getApplication();
						app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.topic_view, 
								cat.getName(), 
								activity.getClass().getSimpleName(), 
								r.getTitle(activity));
					}
					
					Message msg = new Message();
					msg.arg1 = addToRecentAndHistory ? 1 : 0;
					msg.arg2 = 1;
					// The rest of the setup is posted to run after this call returns. arg1 says
					// whether the record goes into the recent and history lists, and arg2 = 1 asks
					// for the content to be loaded.
					postRecordLoadHandler.sendMessage(msg);

					/* in tab mode the record title view shows the title of the new record */

					String newTitle = newR.getTitle(activity.getApplicationContext());
					if(UBActivity.getTabMode()){
						TextView lclrecordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
						if(lclrecordTV != null){
							lclrecordTV.setText(newTitle);
						}
					}	
					
	            	if(cat != null){
	            		ActionBar ab = activity.getSupportActionBar();
	                	ab.setDisplayShowCustomEnabled(true);
	                	ab.setDisplayShowTitleEnabled(false);
	                	FrameLayout titleFL = (FrameLayout) activity.getLayoutInflater().inflate(
	                			R.layout.rec_title_ll, null);
	                	ab.setCustomView(titleFL);
	                	TextView tvCatName = (TextView) titleFL.findViewById(R.id.title_1_tv); 
	                	tvCatName.setText(cat.getName());
	                	TextView tvRecTitle = (TextView) titleFL.findViewById(R.id.title_2_tv);
	                	if(!UBActivity.getTabMode()){
	                		tvRecTitle.setText(r.getTitle(activity));
	                	} else {
	                		/* hide the bottom title, since we are in tab mode
	                		 * and the top title will show the title instead
	                		 */
	                		tvRecTitle.setVisibility(View.GONE);
	                	}
	            	}
					
				}
			}
		}	
	}

	/**
	 * This will refresh the action bar - updating the title and record and category
	 * names based on the current record and settings.
	 */
	public void refreshActionBar(){
		// This expects a current record; it throws a NullPointerException if no record has been
		// set.
		Category cat = r.getCategory(activity);
		if(cat != null){
    		ActionBar ab = activity.getSupportActionBar();
        	ab.setDisplayShowCustomEnabled(true);
        	ab.setDisplayShowTitleEnabled(false);
        	FrameLayout titleFL = (FrameLayout) activity.getLayoutInflater().inflate(
        			R.layout.rec_title_ll, null);
        	ab.setCustomView(titleFL);
        	TextView tvCatName = (TextView) titleFL.findViewById(R.id.title_1_tv); 
        	tvCatName.setText(cat.getName());
        	TextView tvRecTitle = (TextView) titleFL.findViewById(R.id.title_2_tv);
        	if(!UBActivity.getTabMode()){
        		tvRecTitle.setText(r.getTitle(activity));
        	} else {
        		/* hide the bottom title, since we are in tab mode
        		 * and the top title will show the title instead
        		 */
        		tvRecTitle.setVisibility(View.GONE);
        	}
    	}
		setShowingFind(false);
		activity.invalidateOptionsMenu();
	}
	
	private void setUpRecordHeader(){
		/* set up the header views based on the record */
		if(r != null){
			Category cat = r.getCategory(activity);
			/* the category may be null */
			String catName = cat == null ? null : cat.getName();
			if(catTV != null){
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(catName);
			}
			if(!UBActivity.getTabMode()){
				if(bottomRecButtonsLL != null)
					bottomRecButtonsLL.setVisibility(r instanceof IndexRecord ? View.VISIBLE : View.GONE);
			}
			String title = r.getTitle(activity);
			if(UBActivity.getTabMode()){
				if(recordTitleRL != null)
					recordTitleRL.setVisibility(View.VISIBLE);
				if(recordTV != null){
					if(recordTV instanceof TopTitleView)
    					((TopTitleView)recordTV).setTitle(title);
					else
						recordTV.setText(title);
				}
			} 
		} else {
			if(catTV != null)
				catTV.setVisibility(View.GONE);
			if(recordTitleRL != null)
				recordTitleRL.setVisibility(View.GONE);
		}
	}
	
	private void removeAllButtons(){
		if(findInPageB != null)
			findInPageB.setVisibility(View.GONE);
		if(notesB != null)
			notesB.setVisibility(View.GONE);
		if(crosslinksB != null)
			crosslinksB.setVisibility(View.GONE);
		if(calculatorsB != null)
			calculatorsB.setVisibility(View.GONE);
		if(favB != null)
			favB.setVisibility(View.GONE);
		if(tagB != null)
			tagB.setVisibility(View.GONE);
		if(sectionsB != null)
			sectionsB.setVisibility(View.GONE);
	}
	
	public void setSection(String section){
		/* don't do anything with sections if this is a table of contents page in journals */
		if((r == null || !(r instanceof Journal))
				&& r != null) 
		{
			String anchor;
			String sectionUrl;
			// "#intro" gives the anchor "intro"; "#" alone gives an empty anchor. Either way the
			// section is added to the base URL.
			if(section.startsWith("#")){
				if(section.length() > 1){
					anchor = section.substring(1);
				} else {
					anchor = "";
				}
				sectionUrl = r.getUrl() + section;
			} else {
				// A bare number such as "3" becomes the anchor "page3", and any existing fragment
				// is replaced, so "a.html#x" becomes "a.html#page3".
				if(r.getUrl().contains("#")){
					anchor = "page" + section;
					sectionUrl = r.getUrl().substring(0, r.getUrl().indexOf("#")) + "#" + anchor;
				} else {
					anchor = "page" + section;
					sectionUrl = r.getUrl() + "#" + anchor;
				}
			}
			// Selecting the section already shown does nothing, with case ignored, so the page
			// does not scroll again.
			if(!r.getCurUrl().equalsIgnoreCase(sectionUrl)){
				r.setCurUrl(sectionUrl);
				jumpToAnchorWithJS(anchor);
			}
		}
	}
	
	/**
	 * anchor should not have the '#' included
	 */
	private void jumpToAnchorWithJS(String anchor){
		// Dots are escaped so that jQuery reads "1.2" as one id, not as an id and a class. In Java
		// source "\\\\." is backslash, backslash, dot, which gives "\\." inside the JS string and
		// "\." in the selector.
		String s = anchor.replace(".", "\\\\.");
		wv.loadUrl("javascript: $('html, body')" +
				".animate({scrollTop: $(\"#" + s + "\").offset().top},1000);");
	}
	
	public boolean canGoBack(){
		return recentModel != null ? recentModel.canGoBack() : false;
	}
	
	public void goBack(){
		if(recentModel != null){
			// Moving back leaves the record out of recent and history, so going back does not push
			// a new entry.
			Record newR = recentModel.moveBack();
			if(newR != null){
				setRecord(newR, false);
				Message msg = new Message();
				msg.obj = newR;
				navigationHandler.sendMessage(msg);
			}
		}
	}
	
	public boolean canGoForward(){
		return recentModel != null ? recentModel.canGoForward() : false;
	}
	
	public void goForward(){
		if(recentModel != null){
			Record newR = recentModel.moveForward();
			if(newR != null){
				setRecord(newR, false);
				Message msg = new Message();
				msg.obj = newR;
				navigationHandler.sendMessage(msg);
			}
		}
	}
	
	public void registerWebViewForContextMenu(Activity a){
		if(r == null || !(r instanceof Journal)){
			a.registerForContextMenu(wv);
		}
	}
	
	/*
	 * Asks this view to set up the pop-up list of records that have been viewed
	 * recently.  When an item in the list is clicked the posted handler will
	 * be notified so that the correct action (load the record) can be taken.
	 */
	public boolean setUpRecentlyViewedList(ListView  recentlyViewedLV, final Handler onItemClickHandler){
		boolean ss = false;		// success status
		
		// Returns false, with no adapter set, when there is only the current record to show.
		if(recentModel.getCount() > 1){
			ss = true;			// if there are more than one record - there is success
			recentlyViewedLV.setAdapter(recentModel);
			recentlyViewedLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Clicking the entry that is already current does nothing.
					if(recentModel.getCurPosition() != position){
						/* set the current position to the correct position in the model */
						final Record r = (Record) recentModel.getItem(position);
						recentModel.setPosition(position);
						Message msg = new Message();
						msg.obj = r;
						onItemClickHandler.sendMessage(msg);
					}		
				}
				
			});
		}
		return ss;
	}
	
	/**
	 * Will remove the given record from favorites
	 */
	public void removeFavorite(Record r){
		favoritesModel.remove(r);
	}
	
	/**
	 * remove all favorites
	 */
	public void removeAllFavorites(){
		favoritesModel.removeAll();
	}

	public Record getRecord(){
		return r;
	}

	/**
	 * A part is a child of the record view - this asks the parent for the
	 * particular view.
	 * @param id the id of the child view
	 * @return the child view, or null if not found
	 */
	public View findChildViewById(int id){
		return recordViewVG.findViewById(id);
	}
	
	/**
	 * set the focus to this view
	 */
	public void requestFocus(){
		recordViewVG.requestFocus();
	}
	
	public void showFindDialog(){
		/* inflate the find_on_page view for the action bar */
		setShowingFind(true);
		activity.invalidateOptionsMenu();
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.show();
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View v = factory.inflate(R.layout.find_on_page, null);
	    actionBar.setCustomView(v);
      
        final EditText findOnPageET = (EditText) v.findViewById(R.id.find_on_page_search_query);
        ImageView findNextIV = (ImageView) v.findViewById(R.id.find_next);
        findOnPageET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus){
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				} else {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}});
        findOnPageET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke starts a new search of the whole page; findNext then steps
				// through the matches of the last search.
				wv.findAllAsync(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        findNextIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wv.findNext(true);
			}
		});
        findOnPageET.requestFocus();
	}
	
	private String getJSONForNoteHighlight(){
		NotesDB ndb = new NotesDB(activity.getApplicationContext());
		// Backslashes are doubled first, then single quotes are escaped, so the JSON stays inside
		// the single-quoted JS string; doing it in the other order would double the backslashes
		// added for the quotes.
		return ndb.getNotesByCode(activity.getApplicationContext(), getRecordCode()).toString()
				.replaceAll("\\\\", "\\\\\\\\")
				.replace("'","\\'");
	}
	
	/**
	 * This will return the record code for the current record assuming that it is a notes
	 * compatible record type.
	 * 
	 * @return the code for the currently viewed record
	 */
	private int getRecordCode(){
		Record r = getRecord();
		// Assumes the current record's URL is one that RecordUrl can parse into a code, as notes
		// require.
		RecordUrl rurl = new RecordUrl(r.getUrl());
		return rurl.getCode();
	}
	
	/**
	 * This will update the notes - updating both which notes are highlighted
	 * and the notes list
	 */
	public void updateNotes(){
		wv.loadUrl("javascript: unHighlightAllNotes()");
		
		Context c = activity.getApplicationContext();
		wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')"); 
		
		NotesDB ndb = new NotesDB(c);
		/* get the list of notes */
		notesAdapter = new NotesListAdapter(activity, ndb.getNotesListByCode(c, getRecordCode()), null);
		FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
		if(notesFL != null){
			notesFL.setVisibility(notesAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
		// notesB is used without a null check, unlike the other buttons here.
		notesB.setEnabled(notesAdapter.getCount() > 0);
	}
	
	public WebView getWV(){
		return wv;
	}
	
	/**
	 * Highlights the given words in the page
	 */
	public void highlightWords(String words){ 
		/* escape the words so they stay inside the javascript string */
		String escaped = words != null ? words.replace("\\", "\\\\").replace("'", "\\'") : null;
		// A null words value sends the text "null" to the page.
		wv.loadUrl("javascript: highlightWords('" + escaped + "')");
	}

	//------------------ methods for getting / setting variables --------------------------/
	
	public void setShowingFind(boolean showingFind) {
		this.showingFind = showingFind;
	}
	
	public boolean getShowingFind(){
		return showingFind;
	}

	//------------- methods based on record changing from the UI --------------
	
	private final Handler postRecordLoadHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			Context context = recordViewVG.getContext();
			
			// arg1 carries the add-to-recent flag set in setRecord.
			boolean addToRecentAndHistory = msg.arg1 == 1 ? true : false;
			
			if(addToRecentAndHistory){
				/* add the record to the 'recently viewed' list */
				recentModel.addRecord(r);
				
				/* add the record to the history if it is not a TOC*/
				if(!(r instanceof Journal)){
					historyModel.addRecord(r);
					// History is trimmed after each addition.
					historyModel.rotateHistory();
				}
			}
			
			/* make adjustments to the UI Views based on the types of Record */
			if(r instanceof Journal){
				// A Journal shows its table of contents in place of the web view; the web frame is
				// hidden if present, otherwise the WebView itself.
				journalTOCViewFL.setVisibility(View.VISIBLE);
				if(wvFL != null)
					wvFL.setVisibility(View.GONE);
				else if (wv != null)
					wv.setVisibility(View.GONE);
				FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
				if(crosslinksFL != null){
					crosslinksFL.setVisibility(View.VISIBLE);
				}
				if(crosslinksB != null)
					crosslinksB.setEnabled(true);
				FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if(favsFL != null){
					favsFL.setVisibility(View.GONE);
				}
				favB.setEnabled(false);
				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if(sectionsFL != null){
					sectionsFL.setVisibility(View.GONE);
				}
				sectionsB.setEnabled(false);
				FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
				if(notesFL != null){
					notesFL.setVisibility(View.VISIBLE);
				}
				notesB.setEnabled(true);
				FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
				if(tagFL != null){
					tagFL.setVisibility(View.GONE);
				}
			} else {
				/* this will be a webView */
				journalTOCViewFL.setVisibility(View.GONE);
				if(wv != null){
					wv.setVisibility(View.VISIBLE);
				}
				if(r.successfullyLoaded()){
					boolean showFavDictB = false;
					if(r instanceof IndexRecord){
						final IndexRecord ir = (IndexRecord) r;
						showFavDictB = (!UBActivity.getTabMode() && ir.getDictionaryMode(activity));
					}
					
					if(wvFL != null)
						wvFL.setVisibility(View.VISIBLE);
					
					//-------------------- crosslinks -------------------//
					
					/* hide crosslinks in dictionary mode or when the NCL resource is present */
					boolean hideCrossLinks = showFavDictB || ResourceDB.getResourceDB(activity).getResourceByType(activity, "NCL") != null;
					
					if(crosslinksB != null && hideCrossLinks){
						FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
						if(crosslinksFL != null){
							crosslinksFL.setVisibility(View.GONE);
						}
						crosslinksB.setVisibility(View.GONE);
					}
					
					//-------------- sections / favorites ------------------//
					
					FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if(favsFL != null){
						favsFL.setVisibility(View.VISIBLE);
					}
					favB.setEnabled(true);
					
					FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
					if(tagFL != null){
						tagFL.setVisibility(View.VISIBLE);
					}
					
					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if(sectionsFL != null){
						if(!showFavDictB && !UBActivity.getTabMode()){
							sectionsFL.setVisibility(View.VISIBLE);
						} else {
							sectionsFL.setVisibility(View.GONE);
						}
					}
				} else {
					/* the record did not load - hide and disable the record buttons */
					if(wvFL != null)
						wvFL.setVisibility(View.VISIBLE);
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if(crosslinksFL != null){
						crosslinksFL.setVisibility(View.GONE);
					}
					if(crosslinksB != null)
						crosslinksB.setEnabled(false);
					FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if(favsFL != null){
						favsFL.setVisibility(View.GONE);
					}
					favB.setEnabled(false);
					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if(sectionsFL != null){
						sectionsFL.setVisibility(View.GONE);
					}
					sectionsB.setEnabled(false);
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if(notesFL != null){
						notesFL.setVisibility(View.GONE);
					}
					notesB.setEnabled(false);
					FrameLayout tagFL = (FrameLayout) recordViewVG.findViewById(R.id.tag_fl);
					if(tagFL != null){
						tagFL.setVisibility(View.GONE);
					}
				}
				
			}
			
			if(r instanceof Journal){
				// arg2 == 1 means the content is reloaded; with any other value only the buttons
				// are refreshed.
				if(msg.arg2 == 1)
					journalTOCView.displayTOC(activity.getLayoutInflater(), 
							new Handler(new Handler.Callback() {
								
								@Override
								public boolean handleMessage(Message msg) {
									/* set the record chosen in the table of contents */
									setRecord((WebRecord) msg.obj);
									return false;
								}
							}), 
							(Journal) r);
			} else if (r instanceof WebRecord){
				/* load the appropriate URL if required to */
				if(msg.arg2 == 1)
					wv.loadUrl(r.getUrl());
			} else if(r instanceof IndexRecord){
				final IndexRecord ir = (IndexRecord) r;
				if(msg.arg2 == 1){
					/* load the appropriate URL - if there is a section assume #page is in there already */
					String urlForWV = ir.getUrlForWebView();
					
					/* append #page for the first record  - unless it is in the URL */
					if(ir.getSectionNum() <= 0
							&& urlForWV != null 
							&& urlForWV.length() != 0 
							&& !urlForWV.contains("#page")){
						urlForLaterLoading = RecordUrl.appendSectionHash(urlForWV, null, 0);
					} else {
						urlForLaterLoading = urlForWV;
					}
					// The HTML is loaded as data with the record URL as the base, so relative
					// links resolve against it; the anchor is applied after loading through
					// urlForLaterLoading.
					wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
				}
				
				boolean hasCrosslinks = ir.getHasCrosslinks(context);
				if(crosslinksB != null && !hasCrosslinks){
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if(crosslinksFL != null){
						crosslinksFL.setVisibility(View.GONE);
					}
					crosslinksB.setVisibility(View.GONE);
				}
				if(hasCrosslinks){
					crosslinksOCL = new OnClickListener(){

						@Override
						public void onClick(View v) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.CROSSLINKS_NAV.name(), true);
							msg.setData(b);
							navigationHandler.sendMessage(msg);
							
							new Thread(new Runnable(){

								@Override
								public void run() {
									Bundle b = new Bundle();
									// Crosslinks are loaded on a worker thread and delivered
									// through dataLoadedHandler, while the navigation message
									// opens the panel right away.
									ir.loadCrosslinks(context);
									ArrayList<IndexRecord> crosslinks = ir.getCrosslinks();
									b.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), crosslinks);
									
									Message msg = new Message();
									msg.setData(b);
									dataLoadedHandler.sendMessage(msg);									
								}}).start();
						}
					};
					FrameLayout crosslinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if(crosslinksFL != null){
						crosslinksFL.setVisibility(View.VISIBLE);
					}
					if(crosslinksB != null){
						crosslinksB.setVisibility(View.VISIBLE);
						crosslinksB.setOnClickListener(crosslinksOCL);
					}
				}
				
				//------------------------------favorites-----------------------------//
				
				boolean favoritable = favoritesModel != null;
				FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if(favsFL != null){
					favsFL.setVisibility(favoritable ? View.VISIBLE : View.GONE);
				}
				favB.setEnabled(favoritable);
				favB.setFocusable(favoritable);
				/* for items that are favoritable */
				if(favoritable){
					/* update the toggle buttons to the correct position */
					favB.setBackgroundResource(favoritesModel.containsRecord(ir) ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
					
					favoritesOCL = new OnClickListener(){

						@Override
						public void onClick(View v) {
							boolean removeRec = favoritesModel.containsRecord(ir);
							if(!removeRec){
								favoritesModel.addRecord(ir);
								/* create the message saying the record was added */
								Bundle b = new Bundle();
								b.putString(BundleKey.FAVORITE_ADDED.name(), ir.getTitle(context));
								v.setBackgroundResource(R.drawable.btn_favorite_normal_on);
								Message msg = new Message();
								msg.setData(b);
								navigationHandler.sendMessage(msg);
							} else {
								favoritesModel.remove(ir);
								/* create the message saying the record was removed */
								Bundle b = new Bundle();
								b.putString(BundleKey.FAVORITE_REMOVED.name(), ir.getTitle(context));
								v.setBackgroundResource(R.drawable.btn_favorite_normal_off);
								
								/* show the tag button as off */
								tagB.setBackgroundResource(R.drawable.ic_tag_btn_white_off);
								
								Message msg = new Message();
								msg.setData(b);
								navigationHandler.sendMessage(msg);
							}
						}
					};
					favB.setOnClickListener(favoritesOCL);

					tagOCL = new OnClickListener(){

						@Override
						public void onClick(View v) {
							TagDialogView tdv = new TagDialogView(activity, new FavMedRecord(activity, ir));
							tdv.show(activity, new Handler(new Handler.Callback(){

								@Override
								public boolean handleMessage(Message msg) {
									// The call's return value is not used; it is made before
									// isTagged.
									MedlineDB.getDB(activity);
									boolean tagged = ir.isTagged(activity);
									boolean favorited = favoritesModel.containsRecord(ir); 
									// Tagging a record that is not a favorite makes it a favorite;
									// removing the tag does not remove the favorite.
									if(tagged && !favorited){
										favoritesModel.addRecord(ir);
									}
									
									/* update the tagged / favorite icons */
									tagB.setBackgroundResource(tagged ? R.drawable.ic_tag_btn_white_on : R.drawable.ic_tag_btn_white_off);
									favB.setBackgroundResource(favoritesModel.containsRecord(ir) ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
									return false;
								}}));
						}};
					tagB.setOnClickListener(tagOCL);
					tagB.setBackgroundResource(ir.isTagged(context) ? R.drawable.ic_tag_btn_white_on : R.drawable.ic_tag_btn_white_off);
				}
				
				//------------------------ notes ---------------------------//
				
				/* hide notes button if there is no notes resource */
				if(UBActivity.hasNotesResource(activity)){
					NotesDB ndb = new NotesDB(context);
					notesAdapter = new NotesListAdapter(activity, ndb.getNotesListByCode(context, getRecordCode()), null);
					boolean showNotesButton = notesAdapter.getCount() > 0;
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if(notesFL != null){
						notesFL.setVisibility(showNotesButton ? View.VISIBLE : View.GONE);
					}

					notesB.setEnabled(showNotesButton);
					/* set the notes bundle information to get a list of the notes */
					notesOCL = new OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent i = new Intent(activity, NotesActivity.class);
							i.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
							i.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + getRecordCode());
							// The notes list is opened for a result with request code 7.
							activity.startActivityForResult(i, 7);
						}};
					notesB.setOnClickListener(notesOCL);
				} else {
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if(notesFL != null){
						notesFL.setVisibility(View.GONE);
					}
					if(notesB != null){
						notesB.setVisibility(View.GONE);
					}
					
				}

				findInPageOCL = new OnClickListener(){

					@Override
					public void onClick(View v) {
						showFindDialog();
					}};
				if(findInPageB != null)
					findInPageB.setOnClickListener(findInPageOCL);
				
				/* display the sections button if the record has more than one section */
				final IndexRecordSection irs = ir.getSections(context);
				
				// Sections are offered only outside tab mode and only when there are at least two.
				boolean hasSections = !UBActivity.getTabMode() && irs != null && irs.getNumSections() > 1;
				
				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if(sectionsFL != null){
					sectionsFL.setVisibility(hasSections ? View.VISIBLE : View.GONE);
				}
				sectionsB.setEnabled(hasSections);
				
				if(hasSections){
					sectionsOCL = new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.SECTIONS_NAV.name(), true);
							msg.setData(b);
							navigationHandler.sendMessage(msg);
							
							new Thread(new Runnable(){

								@Override
								public void run() {
									Bundle b = new Bundle();
									b.putParcelable(BundleKey.SECTIONS_ARRAY.name(), irs);

									Message msg = new Message();
									msg.setData(b);
									dataLoadedHandler.sendMessage(msg);
									
								}}).start();
						}
					};
					sectionsB.setOnClickListener(sectionsOCL);
				}
				
				FrameLayout calculatorsFL = (FrameLayout) recordViewVG.findViewById(R.id.calculators_fl);
				final CalcRes calcRes = new CalcRes(context, ir.getCatCode());
				if(calculatorsB != null && calcRes.hasCalcs()){
					calculatorsB.setVisibility(View.VISIBLE);
					if(calculatorsFL != null){
						calculatorsFL.setVisibility(View.VISIBLE);
					}
					calculatorOCL = new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.OPEN_INDEX.name(), true);
							// arg1 and arg2 carry the calculator category code and index number
							// for OPEN_INDEX.
							msg.arg1 = calcRes.getCalcCatCode();
							msg.arg2 = calcRes.getCalcIndexNum();
							msg.setData(b);
							navigationHandler.sendMessage(msg);
						}
						
					};
					calculatorsB.setOnClickListener(calculatorOCL);
				} else {
					if(calculatorsB != null){
						calculatorsB.setVisibility(View.GONE);
					}
					if(calculatorsFL != null){
						calculatorsFL.setVisibility(View.GONE);
					}
				}
			} 
			// Journals hide every record button after the layout above has been set up.
			if(r instanceof Journal){
				removeAllButtons();
			}
			
			if(msg.arg2 == 1){
				/* let the activity know that the new record is loaded */
				Message newMsg = new Message();
				newMsg.obj = r;
				navigationHandler.sendMessage(newMsg);
			}
			return false;
		}
	});
	
	//------------ handler messages from UI ---------------------//
	
	protected Handler notesHandler  = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			Context c = activity.getApplicationContext();
			NotesDB ndb = new NotesDB(c);
			Note n = (Note) msg.obj;
			switch(msg.what){
			case 0:
				/* cancel */
				result = true;
				break;
			case 1:
				/* save */
				Record r = getRecord();
				// A record without a category (one that failed to load) has nowhere to keep a note.
				if(r != null && r.getCategory(c) != null){
					/* add the note to the database */
					/* add this new note to the list */
					Category cat = r.getCategory(c);
					int catCode = CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName());
					
					RecordUrl rurl = new RecordUrl(r.getUrl());
					
					// The highlight color sets the note type: blue is MBN, and every other color
					// is FTD.
					if(n.getColor() == Note.Color.blue){
						n.setType(Note.Type.MBN);
					} else {
						n.setType(Note.Type.FTD);
					}
					
					n.setCatcode(catCode);
					n.setCode(rurl.getCode());
					n.setTitle(r.getTitle(activity));
					
					int DbId;
					/* a new note has no database id yet */
					if (n.getDBID() == -1) {
						DbId = ndb.addNote(n);
						String jsCall = "javascript: androidHighlight(" + DbId + ", '" + n.getStartLocation() + "', "
								+ n.getLength() + ", '" + n.getColor().name() + "')";
						wv.loadUrl(jsCall);
						notesAdapter.addNote(n);
					} else {
						String jsCall = "javascript: androidChangeColor(" + n.getDBID() + ", '" + n.getColor().name()
								+ "')";
						wv.loadUrl(jsCall);
						ndb.updateNote(n);
					}
					notesAdapter.notifyDataSetChanged();
					if(notesAdapter.getCount() > 0){
						FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
						if(notesFL != null)
							notesFL.setVisibility(View.VISIBLE);
						notesB.setEnabled(true);
					}
					updateNotesHandler.sendEmptyMessage(0);
					
					result =  true;
				}
				break;
			// After a note is deleted, updateNotes removes every highlight and draws the remaining
			// notes again.
			case 2:
				/* delete */
				String jsCall = "javascript: androidUnHighlight(" + n.getDBID() + ")";
				wv.loadUrl(jsCall);
				ndb.removeNote(n);
				updateNotes();
				updateNotesHandler.sendEmptyMessage(0);
				result =  true;
				break;
			}
	
			return result;
		}
	});
}
