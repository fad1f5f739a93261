/*
 * Shows a web page inside an InAppWebView and reports back to the calling screen, through the
 * activity result, what that screen should refresh. onCreate picks the URL from the intent extras.
 * Medline and Journal categories use the "url" extra, a Grasp category uses its more-decks URL,
 * and with no category the plain "url" extra is used. Along the way onCreate records in three
 * flags what kind of page this is. When the user presses the up arrow, onOptionsItemSelected
 * rebuilds the result from those flags and then finishes. Every result uses code 1.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.view.InAppWebView;

public class WebActivity extends UBActivity {
	private boolean isManageScreen = false;
	private boolean isAddRemoveJournals = false;
	private boolean isAddRemoveDecks = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow raises android.R.id.home, which onOptionsItemSelected turns into the final
        // result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        InAppWebView iawv =null;
        if(extras!=null) {
        	
        	Category category = (Category)extras.get(IntentExtraField.category.name());
        	if(category != null) {
        		Intent i = new Intent();
            	String url = "";
            	// Only Medline URLs containing "journal-feeds?" mark the page as journal
            	// management; other Medline URLs set no result.
            	if(category instanceof MedlineCategory) {
            		url = extras.getString(IntentExtraField.url.name());
            		
            		if(url.contains("journal-feeds?")) {
            			isAddRemoveJournals = true;
            			i.putExtra(IntentExtraField.update_journals_from_web.name(), true);
            			setResult(1, i);
            		}
            	}
            	if(category instanceof GraspCategory) {
            		isAddRemoveDecks = true;
            		i.putExtra(IntentExtraField.update_decks_from_web.name(), true);
        			url = ((GraspCategory)category).getMoreDecksUrl();
        			setResult(1, i);
            	}else if(category instanceof JournalCategory) {
        			isAddRemoveJournals = true;
        			i.putExtra(IntentExtraField.update_journals_from_web.name(), true);
            		url = extras.getString(IntentExtraField.url.name());
            		
        			setResult(1, i);
            	}
            	
            	// A category matching none of the three checks leaves url as "", which is still
            	// passed to the view.
            	iawv = new InAppWebView(this, url);
    			setContentView(iawv.getView());
        	}else {
        		String url = extras.getString(IntentExtraField.url.name());
        		
        		// URLs containing "apis/mobile" count as the management screen, and the caller is
        		// asked to run a sync check.
        		if(url != null && url.contains("apis/mobile"))  {
        			isManageScreen = true;
        			Intent i = new Intent();
        			i.putExtra(IntentExtraField.sync_check.name(), true);
        			setResult(1, i);
        		}
        		
        		
        		// With no "url" extra, no content view is set and iawv stays null, so the zoom
        		// block below is skipped.
        		if (url != null) {
        			iawv = new InAppWebView(this, url);
        			setContentView(iawv.getView());
        		}
        	}
        	
        	if(iawv!=null) {
				// getBoolean returns false when the extra is absent, so wide zoom must be
				// requested explicitly.
				boolean useWideZoom =  extras.getBoolean(IntentExtraField.wide_zoom.name());
				if(useWideZoom) {
					iawv.getWebView().getSettings().setBuiltInZoomControls(true);
					// Pinch zoom works but the on-screen zoom buttons stay hidden.
					iawv.getWebView().getSettings().setDisplayZoomControls(false);
					iawv.getWebView().getSettings().setUseWideViewPort(true);
					}
        	}
        }
    }
    

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Each setResult replaces the previous intent, so the last matching block decides
            	// the result. For example, a deck page first gets update_journals_from_web=false,
            	// which is then replaced by update_decks_from_web=true.
            	if(!isManageScreen) {
                	Intent i = new Intent();
                	i.putExtra(IntentExtraField.update_journals_from_web .name(), false);
                	setResult(1, i);
            	}
            	
            	if(isAddRemoveDecks) {
            		Intent i = new Intent();
                	i.putExtra(IntentExtraField.update_decks_from_web .name(), true);
                	setResult(1, i);
            	}
            	
            	if(isAddRemoveJournals) {
            		Intent i = new Intent();
                	i.putExtra(IntentExtraField.update_journals_from_web .name(), true);
                	setResult(1, i);
            	}
            	
            	finish();
                returnValue = true;
                break;
            default:
                // Any other menu item is left to the superclass.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
    

}
