/*
 * Lists the apps that can share one MEDLINE article and shares it through the one the user taps.
 * The constructor asks the package manager for activities that accept plain-text ACTION_SEND and
 * sorts them by display name. It keeps only those whose label matches a pattern in programs, and
 * shows them through ResolvePackageInfoAdapter. A tap builds a share intent bound to that app's
 * package and fetches the article text from the category's base URL on a worker thread. A Handler
 * then either starts the share or, for mail and storage apps, opens a format-choice dialog, and it
 * dismisses any dialog given to setDialog.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SocialListView extends ListView implements AdapterView.OnItemClickListener {
  private Activity activity;
  /**
   * Each entry is a regular expression tested against the whole label with String.matches, which
   * is why "Google\\+" escapes the plus to match the literal label "Google+"; a label such as
   * "Gmail Go" matches no entry and is left out.
   */
  private String[] programs = {
     "Gmail",
     "Google Mail",
     "Facebook",
     "Twitter",
     "Tweet",
     "Messaging",
     "Google\\+",
     "Dropbox",
     "Drive",
     "Save to Drive",
     "Translate",
     "Evernote - Create Note",
     "Add to Dropbox",
     "Inbox"
   };
	private String pmid;
	private boolean hasPDF = false;
  private String key;
  private Dialog dialog;
  private ArrayList<ResolveInfo> listItems;
  private MedlineCategory mc;

  /**
   * Only the activity is stored here, so no share apps are loaded, no adapter is set and listItems
   * stays null.
   */
  public SocialListView(Activity activity) {
    super(activity);
    this.activity = activity;
  }
  
  public SocialListView(Activity activity,
                      String pmid,
                      boolean hasPdf,
                      MedlineCategory mc) {
     super(activity);
    this.activity = activity;
    dialog = null;
    this.pmid = pmid;
    hasPDF = hasPdf;
    setBackgroundColor(Color.WHITE);
    setCacheColorHint(Color.WHITE);
    // The customer key is sent as the ck parameter of every article request built in onItemClick.
    key = (PropsLoader.getProperties(activity)).getCustomerKey();
    PackageManager pm = activity.getPackageManager();
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    List<ResolveInfo> launchables = pm.queryIntentActivities(share, 0);

    // Sorting before filtering keeps listItems in display-name order, and onItemClick looks up the
    // tapped app in listItems by its row position.
    Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
    Iterator<ResolveInfo> i = launchables.iterator();
    listItems = new ArrayList<ResolveInfo>();
    while(i.hasNext()) {
      ResolveInfo ri = i.next();
      boolean addThis = false;
      String title = (String)ri.loadLabel(pm);
      // An app is added at most once, however many patterns its label matches.
      for(int j = 0; j < programs.length; ++j)
        if(title.matches(programs[j])) addThis = true;
      if(addThis) listItems.add(ri);
    }

     setOnItemClickListener(this);
    ListAdapter la = new ResolvePackageInfoAdapter(activity, this, listItems,
    		                                                                pm);
    setAdapter(la);
    this.mc = mc;
  }
  
  public void setDialog(Dialog d) {
    dialog = d;
  }

  @Override
  public void onItemClick(AdapterView<?> parent,
                                final View view,
                                int position,
                                  long id) {
    final ResolveInfo info =  listItems.get(position);
    // The same label that passed the filter picks both the request mode and the intent format
    // below.
    String title = (String)info.loadLabel(getContext().getPackageManager());
    final Intent share =
        ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                      .getIntent()
                        .setPackage(info.activityInfo.packageName);
	  share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  // A Handler built this way is tied to the looper of the thread running onItemClick, so
	  // handleMessage runs there and not on the worker thread, and can show a Toast, start an
	  // activity or open a dialog.
	  Handler handler = new Handler(new Handler.Callback() {
		      public boolean handleMessage(Message msg) {
		      	String msgStr = (String)msg.obj;
		      	//see if gmail or Dropbox, as the html version is needed
		      	boolean dialogDisplayed = false;
		      	// Mail apps get a text/html intent carrying the raw HTML in "email_body" and the
		      	// rendered Spanned in EXTRA_TEXT, and the share starts from the format dialog
		      	// instead of here.
		      	if(title.equals("Gmail") ||
		      	    title.equals("Google Mail")) {
		        	share.setType("text/html");
                share.putExtra(Intent.EXTRA_SUBJECT, "Unbound MEDLINE article");
                share.putExtra("email_body", msgStr);
                share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msgStr));
		        	showDialog(share);
		        	dialogDisplayed = true;
		      	}
		      	else if(title.equals("Dropbox") ||
                        title.equals("Add to Dropbox") ||
                        title.contains("Drive")) {
		        	share.setType("text/html");
		        	showDialog(share);
		        	dialogDisplayed = true;
		      	}
		      	else {
		          share.setType("text/plain");
              share.putExtra("sms_body", msgStr);
              share.putExtra(Intent.EXTRA_TEXT, msgStr);
		      	}
		        
		      	// The empty-reply Toast is only reached when no format dialog was opened;
		      	// otherwise the reply goes straight to the plain-text intent.
		      	if(!dialogDisplayed) {
                             if(msgStr.equals("")) 
            Toast.makeText(activity, "ERROR: Unable to Contact Server", Toast.LENGTH_SHORT).show();
	      	  else getContext().startActivity(share);
                        }
		      	// The dialog from setDialog is dismissed after every reply, whichever branch ran.
		      	if(dialog !=null) dialog.dismiss();
              	return false;
	    }
	  });
	  new Thread(new Runnable() {
	    public void run() {
	    	String type = "text";
	    	// This label test matches the one in handleMessage, so every target sent as HTML
	    	// requests mode=html.
	    	if(title.equals("Gmail") ||
	    	   title.equals("Google Mail") ||
	    	   title.equals("Dropbox") ||
	    	   title.equals("Add to Dropbox") ||
                                   title.contains("Drive"))
	    		type = "html";

          // Example: base URL B, key K, pmid 123 and the label "Save to Drive" give
          // B/ecittext?ck=K&pmid=123&type=save%20to%20drive&mode=html, because the label contains
          // "Drive".
          final String baseUrl = mc.getBaseUrl();
          // The lowercased label is URL-encoded, as a label may hold spaces, such as "save to drive".
          final String url = baseUrl + "/ecittext?ck="+key+"&pmid="+pmid + "&type="+Uri.encode(title.toLowerCase()) + "&mode="+type;
		      // The blocking read runs on this worker thread; its result reaches the UI only
		      // through the Handler message.
		      String msgStr = PalmHelper.readUrl(null, url);
	      	Message m = new Message();
	      	m.obj = msgStr;
	      	handler.sendMessage(m);
	      }
	    }).start();
    }
  
  /**
   * The prepared intent goes to SocialFormatListView together with the created dialog, so that
   * view can dismiss the dialog itself after a choice.
   */
  private void showDialog(Intent i) {   //show dialog for html or text choice
    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
    SocialFormatListView socialView =
        new SocialFormatListView(activity, pmid, hasPDF, i, mc);
    ad.setTitle(R.string.social_choose_format);
    ad.setView(socialView);
    AlertDialog a = ad.create();
    socialView.setDialog(a);
    a.show();
  }
}
