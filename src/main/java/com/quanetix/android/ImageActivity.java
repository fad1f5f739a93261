package com.quanetix.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;

/**
 * Shows one image of a record full-screen, zoomable: the "image_link_info" extra holds the three
 * parts of its link (img:BUNDLE:NAME for a resource bundle image, cat:CODE:NAME for an image of an
 * SQL-style title); a missing image shows why.
 */
public class ImageActivity extends UBActivity {
	private ContentImage image = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String[] info = getIntent().getStringArrayExtra(IntentExtraField.image_link_info.name());
		WebView wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setAllowFileAccess(true);
		String html;
		StringBuilder reason = new StringBuilder();
		try {
			// A non-numeric bundle number, or a missing extra (info null), is caught here and its
			// text added to reason; image then stays null and the error page is shown.
			image = ResourceBundle.getResourceBundle(this, Integer.parseInt(info[1])).createImage(this, info[0], info[1], info[2], reason);
		} catch (NumberFormatException nfe) {
			reason.append(nfe.toString());
		} catch (NullPointerException npe) {
			reason.append(npe.toString());
		}
		if (image != null && image.getFileUri() != null) {
			html = "<html><body style=\"margin:0\"><img src=\"" + image.getFullFileName(this) + "\"></body></html>";
		} else {
			// With no extra, an array of three nulls is passed so the message can still index the
			// link parts.
			html = "<html><body>" + ResourceBundle.getImageErrorMessage(info == null ? new String[3] : info, reason) + "</body></html>";
		}
		wv.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
		setContentView(wv);
	}

	public ContentImage getImage() {
		return image;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
