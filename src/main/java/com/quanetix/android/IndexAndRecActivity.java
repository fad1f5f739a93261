/*
 * Extends RecordActivity with a left pane. The overridden setUpViews puts the two-pane layout in
 * place before the record view is created, then onCreate fills the left pane with either the saved
 * lists or a title's IndexView. Index taps and saved-record taps both go through showRecord, which
 * keeps ordinary records in the right pane and sends exams to ExamActivity. Back first unwinds
 * find mode and record history in the pane, then the index lists, and only then leaves.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryFullView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.IndexView;

import java.util.HashMap;

/**
 * The tablet screen: a title's index on the left and the record pane on the right. Opened with
 * "category" (the title; its default record, if any, is shown), with "record" (that record, and
 * its title's index), or with "favorites_or_history_or_notes" (the saved lists on the left).
 */
public class IndexAndRecActivity extends RecordActivity {
	private ContentCategory category = null;
	private IndexView indexView = null;
	private FavsAndHistoryFullView favsView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate calls the overridden setUpViews and loads any "record" extra into rv, so
		// rv and its record already exist when the code below reads them.
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b == null)
			return;
		FrameLayout left = (FrameLayout) findViewById(R.id.left_view_fl);
		// Saved-lists mode returns early, with no index, no title and no default record.
		if (b.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
			int ord = b.getInt(IntentExtraField.favorites_or_history_or_notes.name());
			RelativeLayout container = new RelativeLayout(this);
			left.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			favsView = new FavsAndHistoryFullView(this, container, savedListHandlers(),
					FavsAndHistoryView.ViewAllClickType.values()[ord]);
			favsView.initialize(this, FavsAndHistoryView.ViewAllClickType.values()[ord]);
			return;
		}
		category = (ContentCategory) b.getParcelable(IntentExtraField.category.name());
		// Only a screen opened on a title shows that title's default record; a screen opened on a
		// record keeps that record and only borrows its title's index.
		boolean showDefault = category != null;
		if (category == null && rv.getRecord() != null) {
			Category c = rv.getRecord().getCategory(this);
			// A record whose category is not a ContentCategory gets no index, and the left pane
			// stays empty.
			if (c instanceof ContentCategory)
				category = (ContentCategory) c;
		}
		if (category == null)
			return;
		getSupportActionBar().setTitle(category.getName());
		indexView = new IndexView(this, category, indexItemHandler, updateIndexTitleHandler);
		left.addView(indexView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (b.containsKey(IntentExtraField.index_node.name()))
			indexView.setIndexNode(category, b.getInt(IntentExtraField.index_node.name()));
		if (showDefault) {
			IndexRecord def = IndexRecord.getDefaultRecordForCategory(this, category);
			if (def != null)
				rv.setRecord(def);
		}
	}

	/** Both panes side by side. */
	@Override
	protected void setUpViews() {
		setContentView(R.layout.index_and_rec_activity_ll);
		// rv is the field RecordActivity uses everywhere; here it is placed in the record pane of
		// the two-pane layout instead of the phone layout.
		rv = createRecordView((ViewGroup) findViewById(R.id.record_pane_rl));
	}

	private HashMap<FavsAndHistoryView.CallbackType, Handler> savedListHandlers() {
		HashMap<FavsAndHistoryView.CallbackType, Handler> h = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
		h.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A saved record is passed with type 1, so only the record's own type can send it
				// to ExamActivity.
				if (msg.obj instanceof Record)
					showRecord((Record) msg.obj, 1);
				return false;
			}
		}));
		h.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.obj instanceof MedlineDBSavable)
					openMedlineActivity(IndexAndRecActivity.this, new MedlineCategory(IndexAndRecActivity.this), (MedlineDBSavable) msg.obj);
				return false;
			}
		}));
		// The exit callback closes the whole screen, both panes.
		h.put(FavsAndHistoryView.CallbackType.exit, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				finish();
				return false;
			}
		}));
		return h;
	}

	/** obj = the URL of the index entry tapped (arg1 = its type, 2 for an exam). */
	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof String) {
				// Only IndexView is given this handler, and it is built only after category is
				// set, so category is not null here.
				Record r = IndexActivity.recordFromIndexUrl(IndexAndRecActivity.this, (String) msg.obj, category);
				if (r != null)
					showRecord(r, msg.arg1);
			}
			return false;
		}
	});

	private Handler updateIndexTitleHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A list title replaces the action bar title; null restores the title's name.
			getSupportActionBar().setTitle(msg.obj instanceof String ? (String) msg.obj : category.getName());
			return false;
		}
	});

	/** Exams open in ExamActivity, any other record in the record pane. */
	private void showRecord(Record r, int catindType) {
		// An entry with arg1 2 opens ExamActivity even when its record's own type is not 2, and a
		// record of type 2 opens there whatever arg1 says.
		if (catindType == 2 || r.getType(this) == 2) {
			Intent i = new Intent(this, ExamActivity.class);
			i.putExtra(IntentExtraField.record.name(), r);
			startActivityForResult(i, 0);
		} else {
			rv.setRecord(r);
		}
	}

	@Override
	public void onBackPressed() {
		// The index goes back only when the pane has no find bar open and no record history;
		// otherwise RecordActivity's back handles the pane first.
		if (rv != null && !rv.getShowingFind() && !rv.canGoBack() && indexView != null && indexView.canGoBack())
			indexView.goBack();
		else
			super.onBackPressed();
	}

	public IndexView getIndexView() {
		return indexView;
	}
}
