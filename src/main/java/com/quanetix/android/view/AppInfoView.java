/*
 * Sets up a WebView to show the page at urlString through a RecordViewClient subclass, passing
 * handlers keyed by callback type. New-record clicks open IndexAndRecActivity. Navigation clicks
 * launch web links or ImageActivity. Load completion hides the progress view. The object keeps no
 * fields; only the captured views and activity carry state. getLanguage maps the country code
 * resource to a language tag.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {

	public AppInfoView(final UBActivity activity, final WebView wv,
			final TextView noDataTV, final RelativeLayout progRL, final String urlString) {

	    wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.setVerticalScrollBarEnabled(false);
	    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    
		// This map is handed to the client's superclass constructor, which receives the Handler
		// for each callback type.
		HashMap<RecordViewClient.CallbackType, Handler> hm = 
			new HashMap<RecordViewClient.CallbackType, Handler>();
		
		Handler h = 
			new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) { 
					Record r = (Record)msg.obj;
					
					// clicking on a transmission opens that record
					if (r != null) {
						
						// Index records are flagged as transmission records before being passed to
						// IndexAndRecActivity, launched with request code 0.
						if (r instanceof IndexRecord) 
							((IndexRecord)r).setIsTransmissionsRec(true);
						

						Intent i  = new Intent();
						i.setClass(activity, IndexAndRecActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), r);
						 
						activity.startActivityForResult(i, 0); 
					} 
					
					// Returning false from a Handler.Callback lets the Handler's own handleMessage
					// run afterwards.
					return false;
	        }});
		hm.put(RecordViewClient.CallbackType.new_rec, h);

		h = 
			new Handler(new Handler.Callback() {
        		public boolean handleMessage(Message msg) { 
        			Bundle b = msg.getData();
        		
        			String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
        			String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
        			
        			if ((webUrl != null) || (internalWebUrl != null)) { 
        				// When both links are present, the external web link wins over the
        				// internal one.
        				if (webUrl == null) 
        					webUrl = internalWebUrl;
        				
						// we want certain clicks within the web pages to be handled by the browser
						// others are internal to the app
						UBUrl.webLaunch(webUrl, activity);
        			}

        			// Checked independently of the web links, so one message can launch both a web
        			// link and the image screen.
        			String[] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
        			if (imgLinkInfo != null) {
	        			Intent i = new Intent();
	        			i.setClass(activity, ImageActivity.class);
	        			i.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imgLinkInfo);
	        			activity.startActivity(i);
        			}     		
	        		return false;
        		}});
		hm.put(RecordViewClient.CallbackType.navigation, h);
		 
		// loading_finished gets a handler only when a progress view is supplied.
		if (progRL != null) {
			h =  
				new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) { 
						progRL.setVisibility(View.GONE);
						return false;
					}});
			hm.put(RecordViewClient.CallbackType.loading_finished, h);
		}

		Log.i("jjj", "AppInfoView: " + urlString);
		
		wv.setVisibility(View.VISIBLE);
		noDataTV.setVisibility(View.GONE);
		
		wv.loadUrl(urlString);
		
		class AppInfoViewClient extends RecordViewClient {
			
			public AppInfoViewClient(UBActivity activity,
					HashMap<CallbackType, Handler> handlers) {
				super(activity, handlers);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {

				// if the category can't be found, don't show it
	    		if (url.startsWith("app:")) {
	    			// An "app:" link whose category cannot be resolved shows a toast and is
	    			// consumed; every other URL goes to the superclass.
	    			IndexRecord linkRec = new IndexRecord(new RecordUrl(url), null);
	    			if (linkRec.getCategory(activity) == null) {
						Toast.makeText(activity, "The content channel for this topic could not be found.",
								Toast.LENGTH_LONG).show();
						return true;
					}
	    		}

	    		return super.shouldOverrideUrlLoading(wv, url);
			}
			
			@Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	              
				// On a load error the WebView is swapped for the no-data text, the reverse of the
				// visibility set before loadUrl.
				wv.setVisibility(View.GONE);
				noDataTV.setVisibility(View.VISIBLE);
	        }
		}

		wv.setWebViewClient(new AppInfoViewClient(activity, hm));
	}
	
	public static String getLanguage(Context context) {
		// "uk" becomes "en-GB" and "zh" becomes "zh-Hans"; "fr" and any other code are returned
		// unchanged.
		String ret = context.getString(R.string.country_code);
		
		if (ret.equals("uk"))
			ret = "en-GB";
		else if (ret.equals("fr"))
			ret = "fr";
		else if (ret.equals("zh"))
			ret = "zh-Hans";
		
		return ret;
	}
}
