/*
 * Drives a RecordView for one record. The view is built in setUpViews and createRecordView with
 * eight Handlers, and everything it reports comes back as messages to them. navigationHandler
 * either notes a newly shown record or passes its Bundle to handleNavigation, which starts the
 * matching screen or action; dataLoadedHandler brings the section and cross-link lists, shown in
 * one shared list dialog. The options menu, the text-selection action mode and onBackPressed work
 * the view's history and find mode, and onActivityResult loads a record that a child screen hands
 * back.
 */
package com.quanetix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.videos.ContentVideo;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordView.BundleKey;

import java.util.ArrayList;

/**
 * Shows one record (the "record" extra) in a RecordView and acts on what the view sends: links
 * to web pages, mail, phone, images, videos and Medline, the Sections and Cross-links lists, the
 * calculators index, favorites messages and searches from the page. Back goes back through the
 * records viewed here before leaving.
 */
public class RecordActivity extends UBActivity {
	/**
	 * Created by setUpViews during onCreate; the handlers and menu code all assume it is set.
	 */
	protected RecordView rv = null;
	/**
	 * The page number, as text, of the section last scrolled to; it is cleared when a new record
	 * starts so that the Sections list does not mark a section of the previous record.
	 */
	protected String curSection = null;
	/**
	 * Only one list dialog is kept: showList dismisses a showing one before it replaces both
	 * fields.
	 */
	private AlertDialog listDialog = null;
	private ListView listDialogLV = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// setUpViews runs before the extras are read so that rv exists when the record is set, and
		// subclasses rely on this order in their own onCreate.
		setUpViews();
		Bundle b = getIntent().getExtras();
		Record r = b == null ? null : (Record) b.getParcelable(IntentExtraField.record.name());
		if (r != null)
			rv.setRecord(r);
	}

	/** The phone layout: the record pane alone. */
	protected void setUpViews() {
		setContentView(R.layout.record_pane_rl);
		rv = createRecordView((ViewGroup) findViewById(R.id.record_pane_rl));
	}

	protected RecordView createRecordView(ViewGroup pane) {
		return new RecordView(this, pane, navigationHandler, dataLoadedHandler, updateActionBarHandler,
				updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler,
				glimpseDialogHandler);
	}

	//------------------------ handlers given to the RecordView ------------------------//

	protected Handler navigationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.peekData();
			// peekData gives null rather than a new Bundle when no data was set; an empty or
			// missing bundle means a record was shown, and anything else is a navigation request.
			if (b == null || b.isEmpty()) {
				// a record has been loaded (or reached with back / forward)
				if (msg.obj instanceof Record)
					onRecordShown((Record) msg.obj);
				return false;
			}
			handleNavigation(b, msg);
			return false;
		}
	});

	protected Handler dataLoadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			// A missing sections entry is skipped, while cross-links are shown whenever their key
			// is present, even with a null list, which showCrosslinks turns into an empty dialog.
			IndexRecordSection irs = b.getParcelable(BundleKey.SECTIONS_ARRAY.name());
			if (irs != null)
				showSections(irs);
			ArrayList<IndexRecord> crosslinks = b.getParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name());
			if (b.containsKey(BundleKey.CROSSLINKS_ARRAY.name()))
				showCrosslinks(crosslinks);
			return false;
		}
	});

	protected Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Rebuilds the menu so that the back and forward items follow the view's history.
			invalidateOptionsMenu();
			return false;
		}
	});

	protected Handler updateNotesHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});

	/** The page reports the section scrolled to (its page number as text). */
	protected Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof String)
				curSection = (String) msg.obj;
			return false;
		}
	});

	protected Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			curSection = null;
			return false;
		}
	});

	/** Text chosen in the page for a full-text search, or a fts: link: search for it. */
	protected Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// obj may be null, and the search then opens with no preset text.
			openSearch((String) msg.obj);
			return false;
		}
	});

	protected Handler glimpseDialogHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			showGlimpse((String) msg.obj);
			return false;
		}
	});

	/**
	 * Hook for subclasses; here it only refreshes the menu.
	 */
	protected void onRecordShown(Record r) {
		invalidateOptionsMenu();
	}

	/**
	 * Acts on one navigation message of the RecordView or its RecordViewClient; the bundle keys
	 * are the names of RecordView.BundleKey.
	 */
	protected void handleNavigation(Bundle b, Message msg) {
		String s;
		// Keys are tested in a fixed order and only the first one present acts, so a bundle
		// holding both IMAGE_LINK_INFO and WEB_LINK only opens the image.
		String[] imageLinkInfo = b.getStringArray(BundleKey.IMAGE_LINK_INFO.name());
		if (imageLinkInfo != null) {
			openImageLink(imageLinkInfo);
		} else if ((s = b.getString(BundleKey.WEB_LINK.name())) != null) {
			UBUrl.webLaunch(s, this);
		} else if ((s = b.getString(BundleKey.INTERNAL_WEB_LINK.name())) != null) {
			Intent i = new Intent(this, WebActivity.class);
			i.putExtra(IntentExtraField.url.name(), s);
			startActivityForResult(i, 0);
		} else if ((s = b.getString(BundleKey.VIDEO_MEDIA_URL.name())) != null
				|| (s = b.getString(BundleKey.AUDIO_MEDIA_URL.name())) != null) {
			openMedia(s);
		} else if ((s = b.getString(BundleKey.MAILTO.name())) != null) {
			emailLaunch(s, this);
		} else if ((s = b.getString(BundleKey.PHONE.name())) != null) {
			phoneLaunch(s, this);
		} else if ((s = b.getString(BundleKey.FAVORITE_ADDED.name())) != null) {
			Toast.makeText(this, getString(R.string.rec_favorite_added, s), Toast.LENGTH_SHORT).show();
		} else if ((s = b.getString(BundleKey.FAVORITE_REMOVED.name())) != null) {
			Toast.makeText(this, getString(R.string.rec_favorite_removed, s), Toast.LENGTH_SHORT).show();
		} else if ((s = b.getString(BundleKey.MEDLINE_LINK.name())) != null) {
			openMedlineLink(s);
		} else if (b.getBoolean(BundleKey.OPEN_INDEX.name())) {
			// OPEN_INDEX carries the category code in arg1 and the tab in arg2.
			openIndex(msg.arg1, msg.arg2);
		} else if (b.getBoolean(BundleKey.GLIMPSE_LINK.name())) {
			if (msg.obj instanceof Record)
				rv.setRecord((Record) msg.obj);
		} else if (b.getParcelable(BundleKey.BUY_ACTION.name()) != null) {
			InAppAction iaa = b.getParcelable(BundleKey.BUY_ACTION.name());
			Billing.launchGooglePlay(this, iaa, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message m) {
					// Result codes 1 to 3 in arg1 show the store-launch failure dialog; any other
					// code shows nothing.
					if (m.arg1 >= 1 && m.arg1 <= 3)
						showMessageDialog(RecordActivity.this, getString(R.string.store_launch_fail), null);
					return false;
				}
			}));
		}
		// SECTIONS_NAV and CROSSLINKS_NAV only announce the list that dataLoadedHandler brings
	}

	/**
	 * img:B:NAME and cat:C:NAME links open ImageActivity; vid:C:NAME links play the title's video
	 * in VideoActivity.
	 */
	protected void openImageLink(String[] info) {
		// info[0] is the link kind, info[1] the numeric bundle or category code and info[2] the
		// name; only vid links are handled here, and a video that cannot be resolved does nothing.
		if ("vid".equals(info[0])) {
			ContentVideo video = ResourceBundle.getResourceBundle(this, Integer.parseInt(info[1]))
					.createVideo(this, info[0], info[1], info[2], new StringBuilder());
			if (video != null && video.getFileUri() != null)
				openMedia(video.getFullFileName(this));
			return;
		}
		Intent i = new Intent(this, ImageActivity.class);
		i.putExtra(IntentExtraField.image_link_info.name(), info);
		startActivityForResult(i, 0);
	}

	protected void openMedia(String url) {
		Intent i = new Intent(this, VideoActivity.class);
		i.putExtra(IntentExtraField.url.name(), url);
		startActivityForResult(i, 0);
	}

	/** viewcit://?id=PMID&title=TITLE opens the citation in the Medline screens. */
	protected void openMedlineLink(String link) {
		Uri u = Uri.parse(link);
		try {
			int pmid = Integer.parseInt(u.getQueryParameter("id"));
			openMedlineActivity(this, new MedlineCategory(this), new Citation(pmid, u.getQueryParameter("title")));
		} catch (NumberFormatException nfe) {
		}
	}

	/** The calculators button: the index of category catCode, at tab tab. */
	protected void openIndex(int catCode, int tab) {
		Category cat = CategoriesDB.getCategoriesDB(this).getCategory(this, catCode);
		if (cat == null)
			return;
		// When getTabMode is true, the two-pane IndexAndRecActivity opens instead of
		// IndexActivity.
		Intent i = new Intent(this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
		i.putExtra(IntentExtraField.category.name(), cat);
		i.putExtra(IntentExtraField.index_node.name(), tab);
		startActivityForResult(i, 0);
	}

	/** SearchActivity opened from a record hands the chosen record back (result 1). */
	protected void openSearch(String text) {
		Intent i = new Intent(this, SearchActivity.class);
		Record r = rv.getRecord();
		// The current record's URL goes under the record key, or an empty string when no record is
		// shown.
		i.putExtra(IntentExtraField.record.name(), r == null ? "" : r.getUrl());
		if (text != null)
			i.putExtra(IntentExtraField.search_data.name(), text);
		startActivityForResult(i, 0);
	}

	private void showList(String title, android.widget.ListAdapter adapter, AdapterView.OnItemClickListener ocl) {
		if (listDialog != null && listDialog.isShowing())
			listDialog.dismiss();
		// A new ListView is made for every dialog; getListDialogListView returns the latest one.
		listDialogLV = new ListView(this);
		listDialogLV.setAdapter(adapter);
		listDialogLV.setOnItemClickListener(ocl);
		listDialog = new AlertDialog.Builder(this).setTitle(title).setView(listDialogLV).create();
		listDialog.show();
	}

	public ListView getListDialogListView() {
		return listDialogLV;
	}

	protected void showSections(final IndexRecordSection irs) {
		Record r = rv.getRecord();
		Category cat = r == null ? null : r.getCategory(this);
		if (!(cat instanceof ContentCategory))
			return;
		ContentCategory cc = (ContentCategory) cat;
		// Section level styles are loaded on first use for each category object.
		if (cc.sectionLevelStyleMap.isEmpty())
			cc.initSectionsIndexLevelStyles(this);
		final SectionsIndexAdapter adapter = new SectionsIndexAdapter(this, irs.getSections(), cc);
		// Marks the section the reader is in, using the page reported by
		// updateSectionsIndexHandler.
		if (curSection != null)
			adapter.setCurrentlySelected(adapter.getPositionByPage(curSection));
		showList(getString(R.string.rec_sections), adapter, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				IndexRecordSection s = (IndexRecordSection) adapter.getItem(position);
				listDialog.dismiss();
				// Jumps within the current record to the section's page.
				rv.setSection(s.page);
			}
		});
	}

	protected void showCrosslinks(final ArrayList<IndexRecord> crosslinks) {
		final ArrayList<IndexRecord> links = crosslinks == null ? new ArrayList<IndexRecord>() : crosslinks;
		ArrayList<String> titles = new ArrayList<String>();
		for (IndexRecord ir : links) {
			Category c = ir.getCategory(this);
			// Each title gets its category name in brackets, e.g. "Dosage (Drugs A)"; with no
			// category the title stands alone.
			titles.add(ir.getTitle(this) + (c == null ? "" : " (" + c.getName() + ")"));
		}
		showList(getString(R.string.rec_cross_links), new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
						listDialog.dismiss();
						// links is the same list the titles were built from, so position picks the
						// matching record.
						rv.setRecord(links.get(position));
					}
				});
	}

	//------------------------ menu, back and results ------------------------//

	private ActionMode curActionMode = null;

	/** Text selected in the page: the record selection menu (copy, note, search, Glimpse). */
	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Only the first action mode is customised while curActionMode is set; its menu is cleared
		// so that the record's items replace the system ones, and notes and search items show only
		// when those resources exist.
		if (curActionMode == null) {
			curActionMode = mode;
			Menu menu = mode.getMenu();
			menu.clear();
			new MenuInflater(this).inflate(R.menu.rec_view_action, menu);
			menu.findItem(R.id.action_note).setVisible(hasNotesResource(this));
			menu.findItem(R.id.action_fts).setVisible(hasFulltextSearchResource());
		}
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Cleared so that the next text selection gets the record menu again.
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	/** The page answers through an alert that RecordWebChromeClient reads. */
	public void onContextualMenuItemClicked(MenuItem item) {
		int id = item.getItemId();
		WebView wv = rv.getWV();
		// The selection expression is spliced into each script; the note action uses the page's
		// getHTMLOfSelection(50) instead of plain text.
		String sel = "window.getSelection().toString()";
		if (id == R.id.action_copy)
			wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify({text: " + sel + "}))");
		else if (id == R.id.action_note)
			wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
		else if (id == R.id.action_fts)
			wv.loadUrl("javascript: alert('fts:' + " + sel + ")");
		else if (id == R.id.action_glimpse)
			wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify({text: " + sel + ", length: " + sel + ".length}))");
		// The action mode is closed after any item so that the selection menu goes away.
		if (curActionMode != null)
			curActionMode.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The record items are added only while the find bar is not showing.
		if (rv != null && !rv.getShowingFind()) {
			addMenuItem(menu, MenuType.back_button, getString(R.string.rec_back), R.drawable.ic_menu_about);
			addMenuItem(menu, MenuType.forward_button, getString(R.string.rec_forward), R.drawable.ic_menu_about);
			addMenuItem(menu, MenuType.find_on_page, getString(R.string.rec_find_on_page), R.drawable.ic_menu_about);
			addMenuItem(menu, MenuType.home, getString(R.string.rec_home), R.drawable.ic_menu_about);
			// The search item is added only once, with an order value equal to the number of
			// MenuType values.
			if (menu.findItem(R.id.action_search) == null)
				menu.add(0, R.id.action_search, MenuType.values().length, R.string.rec_search_text);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are looked up by MenuType ordinal, which is the id they are handled under in
		// onOptionsItemSelected.
		MenuItem back = menu.findItem(MenuType.back_button.ordinal());
		if (back != null)
			back.setEnabled(rv.canGoBack());
		MenuItem fwd = menu.findItem(MenuType.forward_button.ordinal());
		if (fwd != null)
			fwd.setEnabled(rv.canGoForward());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == MenuType.back_button.ordinal()) {
			rv.goBack();
			return true;
		} else if (id == MenuType.forward_button.ordinal()) {
			rv.goForward();
			return true;
		} else if (id == MenuType.find_on_page.ordinal()) {
			rv.showFindDialog();
			return true;
		} else if (id == R.id.action_search) {
			openSearch(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes find mode, then walks back through the view's history, and leaves only
		// when there is none.
		if (rv != null && rv.getShowingFind()) {
			rv.refreshActionBar();
		} else if (rv != null && rv.canGoBack()) {
			rv.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return from the notes list only reloads the notes.
		if (requestCode == NOTES_LIST_REQUEST_CODE) {
			comingBack = true;
			rv.updateNotes();
			return;
		}
		Bundle b = data == null ? null : data.getExtras();
		if (resultCode == 1 && b != null && b.get(IntentExtraField.record.name()) instanceof Record) {
			// a record picked in SearchActivity or linked from an exam
			comingBack = true;
			Record r = (Record) b.get(IntentExtraField.record.name());
			// An exam link on an exam record reopens ExamActivity at that link; any other record
			// loads in this view.
			String examLink = b.getString(IntentExtraField.exam_link.name());
			if (examLink != null && r.getType(this) == 2) {
				Intent i = new Intent(this, ExamActivity.class);
				i.putExtra(IntentExtraField.record.name(), r);
				i.putExtra(IntentExtraField.exam_link.name(), examLink);
				startActivityForResult(i, 0);
			} else {
				rv.setRecord(r);
			}
			return;
		}
		// Any other result goes to UBActivity's handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public RecordView getRecordView() {
		return rv;
	}
}
