package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AboutView extends RelativeLayout {
	
	/**
	 * Kept so updateHeight can change the height of the same params object used when the inflated
	 * layout was added.
	 */
	RelativeLayout.LayoutParams rllp;
	/**
	 * Counts logo taps since the last activation, from 0 to 4.
	 */
	int eeCtr; 
	
	/**
	 * Leaves rllp null and adds no children; updateHeight needs the two-argument constructor.
	 */
	public AboutView(Context context) {
		super(context);
	}

	public AboutView(final UBActivity activity, final Handler aboutRecClickHandler) {
		super(activity);
		
		eeCtr = 0;
		
        RelativeLayout rl = (RelativeLayout)activity.getLayoutInflater()
        		.inflate(R.layout.about_view_rl, null);
        
        rllp = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
        		getPreferredHeight(activity));
     
        // The findViewById calls below search this view's children, so they work only after the
        // inflated layout is added.
        this.addView(rl, rllp);
 
        TextView tv = (TextView)findViewById(R.id.about_text_app_name);
        tv.setText(activity.getString(R.string.app_name) + " " + 
        			activity.getString(R.string.build) + " " + UBActivity.getBuildString(activity));
        
        tv = (TextView)findViewById(R.id.about_text_copyright);
        tv.setText("© 2000-" + UBActivity.getCurrentYear() + " Unbound Medicine, Inc.  " + 
        		activity.getString(R.string.allrightsreserved) );
        
        // In a SyncActivity the ABT list stays empty, so the WebView is hidden further down.
        boolean isSyncActivity = (activity instanceof SyncActivity);
        
        // sort the abt arraylist
        ArrayList<String> abtStrs = new ArrayList<String>();
        
        if (!isSyncActivity) {
			ArrayList<ResourceRec> abts = new ArrayList<ResourceRec>();
			
			ResourceDB rdb = ResourceDB.getResourceDB(activity);
			rdb.getResourcesByType(activity, "ABT", abts, false);
			
			// Each ABT resource contributes its extra string, an HTML fragment that is later
			// wrapped in a font tag.
			for(ResourceRec abtRR : abts)
				abtStrs.add(abtRR.getExtra());
			
			CategoriesDB catDB = CategoriesDB.getCategoriesDB(activity);
			catDB.collectAbts(activity, abtStrs);
			
			Collections.sort(abtStrs, new Comparator<String>() {
	        	public int compare(String item1, String item2) {
	        		// Sorts on the text between the first '>' and the last '<', ignoring case; for
	        		// example, a fragment with link text "Drug Guide" sorts as "Drug Guide". Each
	        		// string needs a '<' somewhere, or substring throws.
	        		String itemString1 = item1.substring(item1.indexOf(">") + 1, item1.lastIndexOf("<"));
	        		String itemString2 = item2.substring(item2.indexOf(">") + 1, item2.lastIndexOf("<"));
	        		
	        		return	itemString1.compareToIgnoreCase(itemString2);
	        	}
	        });
        }
        
        String html = "";
        
		for(int i = 0; i < abtStrs.size(); i++) 
			html += "<font color=\"white\" size=\"4\">" + abtStrs.get(i) + "</font><br>";
	        
        WebView wv = (WebView)rl.findViewById(R.id.about_text_abt_resource);
        
        // An empty string means no ABT entries, so the WebView is set to GONE.
        if (html.length() > 0) {
        	wv.setVisibility(View.VISIBLE);
        
        	// handle rec clicks in the abt
        	class AboutWvc extends WebViewClient {
        		@Override
        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			Message msg = new Message();
    				// Each tapped URL becomes a Record sent as msg.obj. Returning true keeps the
    				// WebView from navigating itself.
    				Record r = Record.createRecord(activity, url, null, null, System.currentTimeMillis());
    				msg.obj = r;
    				aboutRecClickHandler.sendMessage(msg);
        			return true;
        		}
        	}
        	wv.setWebViewClient(new AboutWvc());
        	
        	// Alpha 0 makes the WebView background fully transparent so the panel shows behind the
        	// text.
        	wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
           
          
        	// Rewrites anchors of the form <a l="..."> into real links with an "l:" scheme, so <a
        	// l="123"> becomes <a href="l:123"> and a tap arrives as "l:123".
        	html = "<head><meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/>"
					+ "<body link=\"white\">"
					+ html.replace("<a l=\"", "<a href=\"l:")
					+ "</body>";
        	wv.loadData(html, "text/html", "utf-8");
        } else
        	wv.setVisibility(View.GONE);
        
        // secret super user mode - hit the unbound logo 5 times to activate
        ImageView iv = (ImageView)findViewById(R.id.about_top_logo);
        iv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// The first four taps only increment the counter; the fifth resets it to 0 and
				// opens the panel, so every fifth tap in sequence activates it.
				if (eeCtr == 0)
					eeCtr++;
				else if (eeCtr == 1)
					eeCtr++;
				else if (eeCtr == 2) 
					eeCtr++;
				else if (eeCtr == 3)
					eeCtr++;
				else if (eeCtr == 4) {
					eeCtr = 0;
					final RelativeLayout eeRL = (RelativeLayout)findViewById(R.id.easter_egg_rl);
					
					eeRL.setVisibility(View.VISIBLE);
					
					PropsLoader props = PropsLoader.getProperties(activity);
					
					// set customer key
					TextView customerKeyTV = (TextView)eeRL.findViewById(R.id.customer_key_tv);
					customerKeyTV.setText("key: " + props.getCustomerKey());
					
					// Stores the super user flag, then invalidates the options menu so it is
					// rebuilt.
					props.setSuperUser("true", activity);
					activity.invalidateOptionsMenu();

					ListView resLV = (ListView)eeRL.findViewById(R.id.easter_egg_info_lv);
					resLV.setAdapter(ResourceDB.getResourceDB(activity).getResourcesListModel(activity));
					
					Button closeB = (Button)eeRL.findViewById(R.id.easter_egg_close_b);
					closeB.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							eeRL.setVisibility(View.GONE);
						}} );
					
					Toast.makeText(activity, R.string.ub_super_user_activated, Toast.LENGTH_SHORT).show();
				}
			}} );
        
        Button clearDataButton = (Button) rl.findViewById(R.id.clear_data_b);
        clearDataButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final Context context = v.getContext();
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setMessage(
		        	activity.getString(R.string.clear_all_data_msg_1) + " " +
			    	activity.getString(R.string.app_name) + " " + 
			    	activity.getString(R.string.clear_all_data_msg_2)); 
		        
		        builder.setPositiveButton(activity.getString(R.string.yes), 
		        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Deletes both directories, returns result code 1 with the reset_app extra
		            	// (the enum name as both key and value), finishes, and starts the
		            	// package's launch intent to restart the app.
		            	UBActivity.deleteDir(new File(UBActivity.getDataDir(context)));
		            	UBActivity.deleteDir(new File(UBActivity.getAppDir(context)));
		            	
			        	Intent i = new Intent();
			        	i.putExtra(UBActivity.IntentExtraField.reset_app.name(), 
			        			UBActivity.IntentExtraField.reset_app.name());
			        	
			        	activity.setResult(1, i);
			        	activity.finish();
			        	
			        	Intent launchIntent = activity.getPackageManager()
			    				.getLaunchIntentForPackage(activity.getPackageName());
			        	
			        	activity.startActivity(launchIntent);
		        	} });
		        
		        builder.setNegativeButton( activity.getString(R.string.no), 
		        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		        	} });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
				}} );
	}
	
	public void updateHeight(UBActivity activity) {
		int preferredHeight = getPreferredHeight(activity);
		// Changes the shared params object in place, so the height applies to the already-added
		// layout.
		this.rllp.height = preferredHeight;
		this.invalidate();
	}
	
	private int getPreferredHeight(final UBActivity activity) {	
        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);

		// Outside tab mode: screen height minus 100 px. In tab landscape: max(300, h/1.5), so 800
		// gives 533 and 400 gives 300 rather than 266. In tab portrait: half, so 1280 gives 640.
		if (!UBActivity.getTabMode())
		      return dm.heightPixels - 100; 
	        
	    	if (UBActivity.isLandscape(activity))
	    		return(Math.max(300, (int)(dm.heightPixels / 1.5f)));
	    	else
	    		return(dm.heightPixels / 2);
	}
}
