package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.view.IndexView;

/**
 * A title's index on a phone (the "category" extra): the IndexView with its tabs, lists and
 * sub-indexes. An entry opens its record in RecordActivity, or its exam in ExamActivity; the
 * optional "index_node" extra opens that tab's list at once. Back leaves a list before the screen.
 */
public class IndexActivity extends UBActivity {
	protected ContentCategory category = null;
	protected IndexView indexView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle b = getIntent().getExtras();
		category = b == null ? null : (ContentCategory) b.getParcelable(IntentExtraField.category.name());
		if (category == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(category.getName());
		indexView = new IndexView(this, category, indexItemHandler, updateActionBarHandler);
		setContentView(indexView);
		if (b.containsKey(IntentExtraField.index_node.name()))
			indexView.setIndexNode(category, b.getInt(IntentExtraField.index_node.name()));
	}

	/**
	 * Builds the record an index entry names: "id-toc-page[#anchor]" or "ap:id-page"; the anchor
	 * goes to the record, which scrolls to it once loaded.
	 */
	public static Record recordFromIndexUrl(UBActivity a, String url, ContentCategory category) {
		String anchor = "";
		if (url.contains("#")) {
			anchor = RecordUrl.getAnchorFromURL(url);
			url = RecordUrl.getRecordCodeFromURL(url);
		}
		Record r = Record.createRecord(a, url, category, null);
		if (r != null)
			r.setAnchor(anchor);
		return r;
	}

	/**
	 * obj = the entry's URL (arg1 = its type, 2 for an exam), or no obj when a list page was
	 * opened.
	 */
	protected Handler indexItemHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof String)
				openEntry((String) msg.obj, msg.arg1);
			return false;
		}
	});

	/** obj = the list's title, or null for the tabs page. */
	protected Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			getSupportActionBar().setTitle(msg.obj instanceof String ? (String) msg.obj : category.getName());
			return false;
		}
	});

	protected void openEntry(String url, int catindType) {
		Record r = recordFromIndexUrl(this, url, category);
		if (r == null)
			return;
		Intent i = new Intent();
		i.putExtra(IntentExtraField.record.name(), r);
		i.setClass(this, (catindType == 2 || r.getType(this) == 2) ? ExamActivity.class : RecordActivity.class);
		startActivityForResult(i, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (indexView != null && indexView.canGoBack())
			indexView.goBack();
		else
			super.onBackPressed();
	}

	public IndexView getIndexView() {
		return indexView;
	}
}
