/*
 * Builds a catalog screen around a JavaScript-enabled WebView inflated from a layout, with a
 * progress wheel that the WebView client shows when a page starts and hides when it finishes. The
 * client gets a map of callback handlers keyed by callback type. Only the navigation handler acts:
 * it turns a parcelled purchase action into a store launch and shows an error dialog for known
 * failure codes. The caller places getView() in its UI and routes back presses through canGoBack()
 * and goBack().
 */
package com.quanetix.android.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;

import java.util.HashMap;

public class CatalogWebView {
	private final String TAG = "CatalogWebView"; 
	private RelativeLayout rl;
    private WebView wv;
	public CatalogWebView(final UBActivity activity, final String url) {
		Log.i("TTT", "catalog WEBVIEW");
		
        // Inflated without a parent, so the caller must attach the layout returned by getView().
        // The wheel starts visible so it covers the page before the first onPageStarted.
        rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.catalog_rl, null);
        final RelativeLayout pbrl = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl);
        pbrl.setVisibility(View.VISIBLE);
        wv = (WebView)rl.findViewById(R.id.wv);
		final WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		// When url is empty, no page is loaded and the wheel stays visible until some later load
		// finishes.
		if(!url.equalsIgnoreCase("")) wv.loadUrl(url);
		// The map is handed to the RecordViewClient superclass. The new record, new section and
		// loading finished entries do nothing with their messages.
		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		Handler bh = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message message) { return false; }});
		Handler nrh = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message message) { return false; }});
		handlers.put(RecordViewClient.CallbackType.new_rec, nrh);

		Handler nrs = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message message) { return false; }});
		handlers.put(RecordViewClient.CallbackType.new_section, nrs);

		Handler rg = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				Bundle b = message.getData();
				// The purchase action arrives as a Parcelable stored under the BUY_ACTION key
				// name. Messages without it fall through and return false.
				InAppAction iaa = (InAppAction) b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
				if (iaa != null) {
		        	Log.i("jjj", "iaa prod id: " + iaa.getProductId());
		        	// A non-empty type from the billing cache overrides the one carried by the
		        	// action before the store is launched.
		        	String googleType = Billing.getGoogleTypeFromCache(iaa.getProductId());
		        	if(!googleType.equals("")) {
		        		iaa.setGoogleType(googleType);  //just replace the type, everything else stays the same
		        	}
					Billing.launchGooglePlay(activity, iaa, new Handler(new Handler.Callback() { 
						@Override
						public boolean handleMessage(Message message) {
							String errorMessage = null;
							// arg1 carries the launch result. Values 1, 2 and 3 each append their
							// own reason string to the common failure text, and any other value
							// shows no dialog.
							int resultCode = message.arg1;
							Log.i(TAG,"resultCode = " + resultCode);
							if(resultCode == 1){
								errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_1);
							}
							else if(resultCode == 2){
								errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_2);
							}
							else if(resultCode == 3){
								errorMessage = activity.getString(R.string.store_launch_fail) + " " + activity.getString(R.string.store_launch_fail_reason_3);
							}
							
							// on a known error, show it and close the activity once dismissed
							if(errorMessage != null)
								UBActivity.showMessageDialog(activity, errorMessage, new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message message) { activity.finish(); return false; } }));
							return false;
						} 
					})); }
				return false;
			}
		});
		handlers.put(RecordViewClient.CallbackType.navigation, rg);
		Handler lf = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message message) { return false; } });
		handlers.put(RecordViewClient.CallbackType.loading_finished, lf);
		// A local class so it can reach the final progress layout pbrl. Its page callbacks only
		// toggle the wheel.
		class CatalogWebViewClient extends RecordViewClient {
			public CatalogWebViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {
				super(activity, handlers); }
			@Override 
			public void onPageFinished(WebView wv, String url) { 
				pbrl.setVisibility(View.GONE);
			}
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbrl.setVisibility(View.VISIBLE); 
			}
		}
		wv.setWebViewClient(new CatalogWebViewClient(activity, handlers));
	}
	/**
	 * Back navigation goes through the WebView's own history, so the caller can consume back
	 * presses until the first loaded page is reached.
	 */
	public boolean canGoBack() { return wv.canGoBack(); }
	public void goBack() { wv.goBack(); }
	public RelativeLayout getView() { return rl; }
}
