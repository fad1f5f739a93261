/*
 * Shows a preview of the first indexed topic that matches some text, searched across the QLU
 * resources, and listens to the clipboard for that text. The constructor registers a clipboard
 * listener that reports to the caller's handler, then loads the QLU resources and orders them by
 * priority. search prepares the given layout, runs the lookup on a background thread and passes
 * the result back through a Handler that updates the views. Link taps and the view-topic button go
 * out through navHandler. Indexes loaded during searches stay in indexMap for reuse by later
 * searches, and unregister stops the clipboard listening.
 */
package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GlimpseSearcher {
	private UBActivity activity;
	private String creatorId;
	private ArrayList<ResourceRec> qluResources = new ArrayList<ResourceRec>();
	private ClipboardManagerWrapper cmw = null;
	private HashMap<String, Index> indexMap = new HashMap<String, Index>();
	private HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
	private Handler navHandler;
	
	public GlimpseSearcher(UBActivity activity, Handler clipChangeHandler, Handler navHandler) {
		this.activity = activity;
		this.creatorId = PropsLoader.getCreatorId(activity);
		this.navHandler = navHandler;
		cmw = new ClipboardManagerWrapper(activity);
		cmw.setClipChangeHandler(clipChangeHandler);
		cmw.addPrimaryClipChangedListener();
        ResourceDB.getResourceDB(activity).getResourcesByType(activity, "QLU", 
        		qluResources, true);
        if ( qluResources.size() > 0 ) {
        	// Resources are ordered by the integer before the first comma in their blob, lowest
        	// first: blobs "2,..." and "10,..." give 2 - 10 = -8, so the first sorts ahead. A blob
        	// with no number there makes the pair compare as equal instead of throwing.
        	Collections.sort(qluResources, new Comparator<ResourceRec>(){
        		public int compare(ResourceRec rr1, ResourceRec rr2) {
        			int ret = 0;
        			String blob;
        			String rr1Pri;
        			String rr2Pri;
        			
        			try {
        				blob = rr1.getBlobAsString();
        				rr1Pri = blob.trim().split(",")[0];
        				blob = rr2.getBlobAsString();
        				rr2Pri = blob.trim().split(",")[0];
        				ret = Integer.parseInt( rr1Pri ) - Integer.parseInt( rr2Pri );
        			}catch(ArrayIndexOutOfBoundsException aioobe){
        				Log.e("ub", "GlimpseSearcher comparator "+aioobe+" comparing: "+rr1.getIDasInt()+" and "+rr2.getIDasInt());
        			}catch(NumberFormatException nfe){
        				Log.e("ub", "GlimpseSearcher comparator "+nfe+" comparing: "+rr1.getIDasInt()+" and "+rr2.getIDasInt());
        			}
        			return ret;
        			
        		}
        	});
        }
	}
	
	/**
	 * False when no QLU resources exist, in which case search has nothing to look in.
	 */
	public boolean isOK() {
		return qluResources.size() > 0;
	}
	
	public void search(LinearLayout glimpseLL, String searchText) {
		ImageView catIV = (ImageView)glimpseLL.findViewById(R.id.record_list_item_iv);
		TextView recTitleTV = (TextView)glimpseLL.findViewById(R.id.record_list_item_tv);
		WebView wv = (WebView)glimpseLL.findViewById(R.id.glimpse_wv);
		// Replaces the navigation handler on every search; link taps in the WebView are forwarded
		// to navHandler with the record and bundle copied into a fresh message.
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
	        	Message msgForParent = new Message();
				msgForParent.obj = (Record)msg.obj;
	        	msgForParent.setData(msg.getData());
	        	navHandler.sendMessage(msgForParent);
				return false;
			}
		}));
		wv.setWebViewClient( new RecordViewClient(activity, handlers) );
		wv.setVisibility(View.GONE);	// don't show WebView until it loads search results
		final Button viewTopicB = (Button)glimpseLL.findViewById(R.id.view_record_b);
		final LinearLayout glimpseLoadingLL = (LinearLayout)glimpseLL.findViewById(R.id.glimpse_loading_ll);
		glimpseLoadingLL.setVisibility(View.VISIBLE);	// show the "Loading Glimpse" msg & animation
		catIV.setImageDrawable(null);
		recTitleTV.setText(searchText);
		// Handler(Callback) binds to the calling thread's Looper, so search must be called on a
		// thread that has one; the callback and its view changes then run there rather than on the
		// worker thread.
		final Handler localPostSearchHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				glimpseLoadingLL.setVisibility(View.GONE);	// remove the "Loading Glimpse" msg & animation
				wv.setVisibility(View.VISIBLE);
				final IndexRecord ir = (IndexRecord)msg.obj;
				if ( ir != null ) {
					viewTopicB.setVisibility(View.VISIBLE);
					CatImageCache.getCatImageCache().getCatIcon(activity, ir.getCategory(activity), catIV, false);
					recTitleTV.setText(ir.getTitle(activity));
					// The record URL is the base URL, so relative links and images in its HTML
					// resolve against it.
					wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
					// The button sends the record with GLIMPSE_LINK set to true, which sets it
					// apart from link taps forwarded by the navigation handler.
					viewTopicB.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Message msg = new Message();
							msg.obj = ir;
							Bundle b = new Bundle();
							b.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
							msg.setData(b);
							navHandler.sendMessage(msg);
						}
					});
				} else {
					viewTopicB.setVisibility(View.GONE);
					Context c = viewTopicB.getContext();
					// No match: the page shows the search text placed between the two not-found
					// strings.
					wv.loadDataWithBaseURL("ap:noglimpsefound", c.getString(R.string.glimpse_not_found_msg_1) +
							searchText + c.getString(R.string.glimpse_not_found_msg_2), 
							"text/html", "utf-8", null);
				}
				return false;
			}
		});
		
		// move search (which is potentially slow) off the UI thread
		new Thread( new Runnable(){
	    		public void run() {
	    			// We display only one topic. Search QLU files in order until we
	    			// find an indexRecord.
					Message msg = new Message();
					// Resources are tried in the priority order set by the constructor, and the
					// loop stops at the first usable hit, so a later resource is read only when
					// every earlier one had no match.
					for(ResourceRec qluRR : qluResources) {
						String catName = qluRR.getExtra();
						// Indexes are read once per category name and then cached for later
						// searches. The map is locked while worker threads touch it.
						Index index;
						// The lock is needed because overlapping searches run on separate threads;
						// without it two threads could both read the same index or corrupt the
						// HashMap.
						synchronized (indexMap) {
							index = indexMap.get(catName);
							if ( index == null ) {
								IndexManager im = new IndexManager();
								im.read(activity, catName, false, creatorId);
								index = im.getIndex(0);
								indexMap.put(catName, index);
							}
						}
						IndexEntry ie = index.glimpse(searchText);
						// Entries flagged as subindex are passed over like a miss, and the search
						// moves on to the next resource.
						if ( ie != null && !ie.isSubindex() ) {
							RecordUrl ru = new RecordUrl(ie.getId(), ie.getPage());
							IndexRecord ir = new IndexRecord(ru, CategoriesDB.getCategoriesDB(activity).
									getCategory(activity, catName), null, 0);
							// The CSS is added to the topic's HTML to give the preview a white
							// background with rounded bottom corners.
							ir.processHTML(activity, 0,
									"body{background-color:#fff;border-bottom-right-radius:20;border-bottom-left-radius:20;}",
									true);
							msg.obj = ir;
							break;	// as soon as we got one, be done
						}
					}
					// Always sent, with obj left null when nothing matched, so the loading view is
					// cleared in every case.
					localPostSearchHandler.sendMessage(msg);
	    		}
			}).start();
	}
	
	/**
	 * Stops clipboard callbacks and drops the handler, so no later clip change reaches the caller.
	 */
	public void unregister() {
		if ( cmw != null ) {
			cmw.removePrimaryClipChangedListener();
			cmw.setClipChangeHandler(null);
		}
	}

	
}
