package com.quanetix.android.view;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;

/**
 * Pop-ups a record page asks for. A "ubjs:" link makes the page call the named function and
 * alert "ubjs:" plus its result, an HTML fragment (an algorithm step); that fragment is shown in a
 * dialog whose links the record's RecordViewClient handles, and which closes on any link.
 */
public class RecPopupViews {

	public static void displayAlgorithmDialog(String message, RecordViewClient rvc, WebView parentWV) {
		String html = message.substring(message.indexOf(RecordViewClient.UBJS_PREFIX) + RecordViewClient.UBJS_PREFIX.length());
		if (html.length() == 0 || html.equals("undefined"))
			return;

		final Dialog dialog = new Dialog(parentWV.getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView wv = new WebView(parentWV.getContext());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(rvc);
		rvc.addHandler(RecordViewClient.CallbackType.close_dialog, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (dialog.isShowing())
					dialog.dismiss();
				return false;
			}
		}));
		wv.loadDataWithBaseURL("ap:", "<html><head>" + Record.DEFAULT_CSS_LINK + "</head><body><div class=\"s\">"
				+ html + "</div></body></html>", Record.MIME_TYPE, Record.ENCODING, null);
		dialog.setContentView(wv);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
