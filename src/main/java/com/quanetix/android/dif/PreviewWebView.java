/*
 * Wraps an inflated WebView that loads a given URL with JavaScript enabled, handing a
 * RecordViewClient a map whose navigation entry is navigationHandler. That handler loads web links
 * when the device reports a connection, or shows a no-connection dialog, and for a buy action
 * starts a Google Play purchase through Billing. Launch failures with codes 1 to 3 show a message
 * whose dismissal finishes the activity. canGoBack, goBack and getView let the host embed the view
 * and pass back-navigation on to the WebView.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

import java.util.HashMap;

public class PreviewWebView {
	/**
	 * Given to RecordViewClient to route its callbacks; only the navigation entry is ever
	 * registered.
	 */
	private final HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
	private WebView 					wv;
	private UBActivity            activity;
	private RelativeLayout        rl;

	public PreviewWebView(UBActivity activity, String url) {
		this.activity = activity;

		rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.catalog_rl, null);
		
		// Field initialisers run before the constructor body, so navigationHandler is already
		// built although it is declared further down.
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		
		wv = (WebView) rl.findViewById(R.id.wv);
		wv.loadUrl(url);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new RecordViewClient(activity, handlers));
	}
	
	public boolean canGoBack() {
		return wv.canGoBack();
	}
	
	public void goBack() {
		wv.goBack();
	}
	
	public RelativeLayout getView() {
		return rl;
	}
	
	private Handler navigationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();

			// Load WebView if appropriate
			String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
			String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
			// Either link key triggers loading; a connection type of -1 is taken as no connection.
			if (webUrl != null || internalWebUrl != null) {
				if (UBActivity.getConnectionType(activity) == -1) 
					activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
				else {
					// If both links are present both loads are issued in turn, the internal link
					// last.
					if (webUrl != null)
						wv.loadUrl(webUrl);
					if (internalWebUrl != null)
						wv.loadUrl(internalWebUrl);
				}
			}
			
			// A buy action, if the navigation carried one, starts a purchase independently of the
			// link handling above.
			InAppAction iaa = b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
			if (iaa != null) {
				Log.i("jjj", "iaa prod id: " + iaa.getProductId());
				
				// Use the cached Google purchase type if one is known.
				String googleType = Billing.getGoogleTypeFromCache(iaa.getProductId());
				// A non-empty cached type replaces the action's Google type; an empty one leaves
				// it unchanged.
				if (googleType.equals("") == false)
					iaa.setGoogleType(googleType);
				Billing.launchGooglePlay(activity, iaa, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						String errorMessage = null;
						// The purchase callback reports its result in arg1: code 2, for example,
						// shows store_launch_fail and store_launch_fail_reason_2 joined by a
						// space, while any code outside 1 to 3 shows nothing.
						int resultCode = msg.arg1;
		            	Log.i("UB_BILLING", "resultCode = " + resultCode);
		            	
		                if (resultCode == 1) {
		            		errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_1);
		            	} else if (resultCode == 2) {
		            		errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_2);
		            	} else if (resultCode == 3) {
		            		errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_3);
		            	}
		                
						if (errorMessage != null) {
							UBActivity.showMessageDialog(activity, errorMessage, new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									// Dismissing the error closes the whole activity, not just the
									// preview.
									activity.finish();
									return false;
								}
							}));
						}
						return false;
					}
				}));
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing
			// here.
			return false;
		}
	});
}
