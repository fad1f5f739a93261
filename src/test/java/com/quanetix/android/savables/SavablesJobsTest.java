/*
 * Drives the app's savables screens on sample title 101 through Robolectric: starring and tagging
 * records, listing, filtering, opening and removing favorites, listing and clearing recents, notes
 * made from a page selection, and the tablet home mini lists. Before each test SavablesEnv.install
 * gives it a new account that is signed in and synced, and after each test SavablesEnv.drain waits
 * out background syncs so they cannot reach the next test. The helpers start activities from
 * intents built as the app builds them, follow the home list row to FavoritesActivity, and poll a
 * tab fragment's list until it holds the expected row count. After every change that starts a
 * favorites sync, settle() runs before any database or list is checked.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favorites, tags, recents and notes on the content sample title 101, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SavablesJobsTest {
	/**
	 * The Robolectric application context; every helper and database in this class opens on it.
	 */
	private Context ctx;
	/**
	 * Customer key of this test's own stub-server account; settle() passes it to the favorites
	 * sync so the sync works on this account only.
	 */
	private String key;

	/**
	 * Runs before every test, so each test starts with an empty account and savables singletons
	 * that do not hold an earlier test's context.
	 */
	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		key = SavablesEnv.install(ctx);
	}

	/**
	 * drain sleeps, then takes and releases each sync singleton's monitor, so a sync still running
	 * in the background finishes inside this test.
	 */
	@After
	public void tearDown() throws Exception {
		SavablesEnv.drain(ctx);
	}

	/**
	 * Runs the tasks queued on Robolectric's main looper; called after each UI action so posted
	 * work, dialogs and list updates are in place before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background favorites syncs started so far finish, then runs the main looper. */
	private void settle() throws Exception {
		Thread.sleep(200);
		// One more favorites sync for this account, run on the test thread with a fresh SyncStatus
		// instead of in the background, so the sync has returned before the looper is idled.
		SyncFavorites.getSyncFavorites(ctx).syncUnthreaded(new SyncStatus(), key, false);
		idle();
	}

	/** A record as the title's index opens it (IndexView: RecordActivity with the record extra). */
	private RecordActivity openRecord(int id) {
		// The record extra holds a Record whose id string is the id followed by "-0-0" in category
		// 101, e.g. openRecord(1001) creates "1001-0-0".
		Intent i = new Intent(ctx, RecordActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(),
				Record.createRecord(ctx, id + "-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101), null));
		// setup() takes the activity through create, start and resume; the idle after it lets work
		// posted during those steps run.
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		idle();
		return a;
	}

	/** The phone home screen, signed in and synced. */
	private MainActivity home() {
		Intent i = new Intent(ctx, MainActivity.class);
		i.putExtra(UBActivity.IntentExtraField.bypass_splash_screen.name(), "true");
		MainActivity home = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		idle();
		return home;
	}

	/** The screen the home list's Favorites, Notes or History row opens. */
	private FavoritesActivity openSavables(FavsAndHistoryView.ViewAllClickType tab) {
		// Maps the tab to the class of the home list row that opens it: favorites to
		// FavoritesCategory, notes to NotesCategory, any other value (history) to HistoryCategory.
		Class<?> row = tab == FavsAndHistoryView.ViewAllClickType.favorites ? FavoritesCategory.class
				: tab == FavsAndHistoryView.ViewAllClickType.notes ? NotesCategory.class : HistoryCategory.class;
		MainActivity home = home();
		ListView cats = (ListView) home.findViewById(R.id.cats_lv);
		// Clicks each adapter row of that class; if no row matches, nothing is started and the
		// intent read below is null, so the test fails there.
		for (int p = 0; p < cats.getAdapter().getCount(); p++)
			if (row.isInstance(cats.getAdapter().getItem(p)))
				cats.performItemClick(cats.getAdapter().getView(p, null, cats), p, p);
		idle();
		// Robolectric records the started intent instead of launching it; FavoritesActivity is
		// then built from that same intent.
		Intent i = shadowOf(home).getNextStartedActivity();
		// The home list must pass the wanted tab as the enum's ordinal in
		// favorites_or_history_or_notes; -1 is the default if the extra is missing.
		assertEquals(tab.ordinal(), i.getIntExtra(UBActivity.IntentExtraField.favorites_or_history_or_notes.name(), -1));
		FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class, i).setup().get();
		idle();
		return a;
	}

	/** The list of the tab's fragment, once it holds count rows. */
	static ListView tabList(FavoritesActivity a, Class<? extends Fragment> tab, int count) throws Exception {
		// Each round idles the looper, then looks at every fragment of the given class that
		// already has a view, and returns its records_lv once the adapter holds exactly count
		// rows.
		for (int n = 0; ; n++) {
			idle();
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (tab.isInstance(f) && f.getView() != null) {
					ListView lv = (ListView) f.getView().findViewById(R.id.records_lv);
					// The count must match exactly, so a list still loading or still showing an
					// old row keeps the loop waiting.
					if (lv.getAdapter() != null && lv.getAdapter().getCount() == count)
						return lv;
				}
			}
			// Checks run for n from 0 to 101 with a 20 ms sleep between them, 102 checks and about
			// two seconds in all, before it fails.
			if (n > 100)
				throw new AssertionError("no " + tab.getSimpleName() + " list of " + count);
			Thread.sleep(20);
		}
	}

	/**
	 * Builds a fresh row view for position (no convertView) and reads the text of its child with
	 * the given id; a row without that id throws.
	 */
	static String rowText(ListView lv, int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void favoriteTagListFilterOpenAndRemove() throws Exception {
		// Opened directly on the context to check what the UI wrote.
		FavoritesDB fdb = new FavoritesDB(ctx);
		RecordActivity rec = openRecord(1001);
		rec.findViewById(R.id.favorite_b).performClick();
		// The star's add goes to the server in a background sync; only after settle does the check
		// below see the settled state.
		settle();
		assertTrue(fdb.containsRecId(1001));

		// tag it in the record's tag dialog
		rec.findViewById(R.id.tag_b).performClick();
		idle();
		// The tag dialog is the latest dialog shown; the tag is typed into its et field.
		android.app.Dialog tags = ShadowDialog.getLatestDialog();
		EditText et = (EditText) tags.findViewById(R.id.et);
		et.setText("cardio");
		// IME_ACTION_DONE on the editor submits the typed tag as the keyboard's Done key would.
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		tags.dismiss();
		settle();
		// getRecsForTag takes a tag and a list of content type codes and returns the ids, as
		// strings, of items of those types with that tag; "FTD" asks for record favorites.
		assertEquals(Arrays.asList("1001"), fdb.getRecsForTag("cardio", new ArrayList<String>(Arrays.asList("FTD"))));

		// The 5 ms pause gives 1003's favorite a later time than 1001's, so in the newest-first
		// list 1003 ("Atrial Fibrillation") is row 0 and 1001 is row 1.
		Thread.sleep(5);
		openRecord(1003).findViewById(R.id.favorite_b).performClick();
		settle();

		FavoritesActivity a = openSavables(FavsAndHistoryView.ViewAllClickType.favorites);
		// Waits until the favorites tab shows both records.
		ListView lv = tabList(a, FavoritesFragment.class, 2);
		// newest first, with its tags
		assertEquals("Atrial Fibrillation", rowText(lv, 0, R.id.record_list_item_tv));
		// Row 1 is 1001, the only tagged record, so its tags line reads "#cardio".
		assertEquals("#cardio", rowText(lv, 1, R.id.tags_tv));

		// filter by the tag
		ListView filters = (ListView) lv.getRootView().findViewById(R.id.favs_filter_lv);
		a.findViewById(R.id.filter_favorites_b).performClick();
		// The tag filter is the last row of the filter list; with one tag there is one such row.
		int tagRow = filters.getAdapter().getCount() - 1;
		filters.performItemClick(null, tagRow, tagRow);
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		// The filter button shows the chosen tag followed by two spaces and the ▼ sign (U+25BC).
		assertEquals("#cardio  \u25BC", ((TextView) a.findViewById(R.id.filter_favorites_b)).getText().toString());

		// a tap opens the record
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The tap's intent is read from the shadow, not launched.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1001, ((Record) next.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());

		// long-press: remove
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		idle();
		// Item 1 of the long-press menu is picked; the checks after settle show it removes the
		// favorite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertFalse(fdb.containsRecId(1001));
		// Removing 1001 leaves "cardio" with no item, so the tag table drops it.
		assertTrue("its tags go too", fdb.getAllTags().isEmpty());
		// With its only tag gone the filter shows all favorites again, which is now only 1003.
		assertEquals("the emptied filter falls back to all", 1, lv.getAdapter().getCount());
		assertEquals(1003, ((FavMedRecord) lv.getAdapter().getItem(0)).getRecord().getId());

		// the star takes the other one off again
		openRecord(1003).findViewById(R.id.favorite_b).performClick();
		// The star on a record that is already a favorite takes it off; the check waits for the
		// sync.
		settle();
		assertFalse(fdb.containsRecId(1003));
	}

	@Test
	public void aTagEnteredAgainIsTheOneChecked() throws Exception {
		// Favorites 1003 with tags "cardio" and "zeta", then 1001 with "cardio" again; "cardio"
		// must then cover 1001 as well and "zeta" stay with 1003 alone.
		FavoritesDB fdb = new FavoritesDB(ctx);
		// 1003 comes first so that "cardio" already exists when it is entered for 1001.
		for (int id : new int[] {1003, 1001}) {
			RecordActivity rec = openRecord(id);
			rec.findViewById(R.id.favorite_b).performClick();
			settle();
			rec.findViewById(R.id.tag_b).performClick();
			idle();
			android.app.Dialog tags = ShadowDialog.getLatestDialog();
			EditText et = (EditText) tags.findViewById(R.id.et);
			// Each tag is typed and submitted on its own in the same field.
			for (String tag : id == 1003 ? new String[] {"cardio", "zeta"} : new String[] {"cardio"}) {
				et.setText(tag);
				et.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
			tags.dismiss();
			settle();
		}
		ArrayList<String> ftd = new ArrayList<String>(Arrays.asList("FTD"));
		assertEquals(Arrays.asList("1003"), fdb.getRecsForTag("zeta", ftd));
		// contains rather than equals, since "cardio" also holds 1003.
		assertTrue(fdb.getRecsForTag("cardio", ftd).contains("1001"));
	}

	@Test
	public void recentsListOpenAndClear() throws Exception {
		// Opening a record adds it to recents; the 5 ms pause makes 1002 the newer visit, so "Beta
		// Blockers" is row 0.
		openRecord(1001);
		Thread.sleep(5);
		openRecord(1002);
		FavoritesActivity a = openSavables(FavsAndHistoryView.ViewAllClickType.history);
		ListView lv = tabList(a, RecentsFragment.class, 2);
		assertEquals("Beta Blockers", rowText(lv, 0, R.id.record_list_item_tv));

		// Row 1 is the older visit, 1001.
		lv.performItemClick(null, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1001, ((Record) next.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());

		// The clear button sits two parents above the list in the recents layout.
		View clear = ((View) lv.getParent().getParent()).findViewById(R.id.clear_recents_b);
		clear.performClick();
		idle();
		// Clearing empties both the shown list and HistoryDB, shows the clear_recents_msg toast
		// and disables the button, since nothing is left to clear.
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, new HistoryDB(ctx).size());
		assertEquals(ctx.getString(R.string.clear_recents_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(clear.isEnabled());
	}

	/**
	 * Depth-first: checks v itself, then its children in index order, and returns the first view
	 * of cls; null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	/** An alert of the page's script, as the page sends a selection to the app. */
	private static void alert(WebView wv, String message) {
		// Calls the WebChromeClient's onJsAlert as the page's alert() would; the result receiver
		// does nothing, since the test needs no confirm back to the page.
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", message, new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
			}
		}));
		idle();
	}

	@Test
	public void noteOnASelectionListedFilteredEditedAndDeleted() throws Exception {
		RecordActivity rec = openRecord(1001);
		WebView wv = rec.getRecordView().getWV();
		// Note on a selection: the page hands the selection over through an alert
		alert(wv, "ubnote:{\"text\":\"high blood pressure\",\"length\":19}");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_notes)).setText("check BP twice");
		// The colour is picked before saving, so the note is stored as green.
		d.findViewById(R.id.bt_notes_green).performClick();
		d.findViewById(R.id.bt_notes_save).performClick();
		idle();
		NotesDB ndb = new NotesDB(ctx);
		Note n = ndb.getNotesListByCode(ctx, 1001).get(0);
		// Fields joined by "|": the note's text, the selected text as start location, its length
		// 19, colour, the record's title and catcode 101.
		assertEquals("check BP twice|high blood pressure|19|green|Hypertension|101",
				n.getNote() + "|" + n.getStartLocation() + "|" + n.getLength() + "|" + n.getColor() + "|" + n.getTitle() + "|" + n.getCatcode());
		// After saving, the page is told to highlight the note through a javascript: URL with its
		// database id, text, length and colour.
		assertEquals("javascript: androidHighlight(" + n.getDBID() + ", 'high blood pressure', 19, 'green')", shadowOf(wv).getLastLoadedUrl());
		// The record's notes button is enabled once the record has a note.
		assertTrue(rec.findViewById(R.id.notes_b).isEnabled());

		// the note's link in the page opens it again
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "note://note?noteid=" + n.getDBID());
		idle();
		assertEquals("check BP twice", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_notes)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_cancel).performClick();

		// the Notes tab lists it, filters it by colour and opens it at the note
		FavoritesActivity tabs = openSavables(FavsAndHistoryView.ViewAllClickType.notes);
		ListView notesLV = tabList(tabs, NotesFragment.class, 1);
		// Three parents above the list is the layout holding both the filter button and the filter
		// list.
		View notesRL = (View) notesLV.getParent().getParent().getParent();
		notesRL.findViewById(R.id.filter_notes_b).performClick();
		ListView filters = (ListView) find(notesRL, NotesFilterListView.class).findViewById(R.id.lv);
		// Row 1 of the filter list is the green filter, so picking it keeps the one green note.
		assertEquals("Green Notes", ((NoteFilter) filters.getAdapter().getItem(1)).getTitle());
		filters.performItemClick(null, 1, 1);
		assertEquals(1, notesLV.getAdapter().getCount());
		notesLV.performItemClick(null, 0, 0);
		Record opened = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		// Opening from the Notes tab gives the record with the anchor "note-" plus the note's id,
		// e.g. "1001#note-5" for a note with id 5.
		assertEquals(1001 + "#note-" + n.getDBID(), opened.getId() + "#" + opened.getAnchor());

		// the record's notes list; deleting from the note's edit dialog takes it off the list
		rec.findViewById(R.id.notes_b).performClick();
		ShadowActivity.IntentForResult list = shadowOf(rec).getNextStartedActivityForResult();
		// The notes list is started for a result with request code 7; the same 7 comes back as the
		// result code.
		assertEquals(7, list.requestCode);
		NotesActivity na = Robolectric.buildActivity(NotesActivity.class, list.intent).setup().get();
		ListView naLV = find(na.findViewById(android.R.id.content), ListView.class);
		assertEquals(1, naLV.getAdapter().getCount());
		// Tapping a row's note text opens its edit dialog; delete there asks again in an alert
		// whose positive button deletes.
		naLV.getAdapter().getView(0, null, naLV).findViewById(R.id.note_tv).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, naLV.getAdapter().getCount());
		// Deleting the last note closes the list with result code 7.
		assertTrue("the last note closes the list", na.isFinishing());
		assertEquals(7, shadowOf(na).getResultCode());
		assertEquals(0, ndb.size());

		// back on the record, its highlights are drawn again without it
		shadowOf(rec).receiveResult(list.intent, 7, null);
		idle();
		// On that result the record lists its notes to the page again, here an empty JSON array,
		// and disables the notes button since none are left.
		assertEquals("javascript: listNotes('[]')", shadowOf(wv).getLastLoadedUrl());
		assertFalse(rec.findViewById(R.id.notes_b).isEnabled());
	}

	@Test
	public void aNoteOnAPageThatDidNotLoadIsNotKept() throws Exception {
		// As the test's name has it, 1099's page does not load; a save from its note dialog must
		// leave NotesDB empty.
		WebView wv = openRecord(1099).getRecordView().getWV();
		alert(wv, "ubnote:{\"text\":\"No information\",\"length\":14}");
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_save).performClick();
		idle();
		assertEquals(0, new NotesDB(ctx).size());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
	public void tabletHomeMiniListsAndViewAll() throws Exception {
		// Puts one favorite and one history entry straight into the databases, without the UI, for
		// the tablet home to show.
		Record fav = Record.createRecord(ctx, "1003-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101), null);
		Record read = Record.createRecord(ctx, "1002-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101), null);
		fav.getTitle(ctx);
		read.getTitle(ctx);
		new FavoritesDB(ctx).addRecord(fav);
		new HistoryDB(ctx).addRecord(read);
		// Syncs the new favorite before the home screen reads it; the settle after home() lets the
		// home screen's own syncs finish too.
		settle();
		MainActivity home = home();
		settle();
		// The xlarge landscape qualifier puts the app in tab mode.
		assertTrue(UBActivity.getTabMode());
		ViewFlipper lists = find(home.findViewById(R.id.favs_and_history_container_rl), ViewFlipper.class);
		// Child 0 of the flipper holds the favorites mini list and child 2 the history list.
		ListView favs = (ListView) lists.getChildAt(0).findViewById(R.id.records_lv);
		ListView history = (ListView) lists.getChildAt(2).findViewById(R.id.records_lv);
		assertEquals("Atrial Fibrillation", rowText(favs, 0, R.id.record_list_item_tv));
		assertEquals("Beta Blockers", rowText(history, 0, R.id.record_list_item_tv));

		// a long-press on history offers nothing (and does not fail)
		assertFalse(history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0));

		// "View all" opens the saved lists beside the record pane
		TextView viewAll = find(lists.getChildAt(0).findViewById(R.id.top_buttons_rl), TextView.class);
		// The first TextView under the favorites list's top buttons is the "View all" link.
		assertEquals(ctx.getString(R.string.view_all), viewAll.getText().toString());
		viewAll.performClick();
		idle();
		Intent next = shadowOf(home).getNextStartedActivity();
		// On a tablet "View all" opens IndexAndRecActivity, not FavoritesActivity, with the
		// favorites tab's ordinal.
		assertEquals(IndexAndRecActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(FavsAndHistoryView.ViewAllClickType.favorites.ordinal(),
				next.getIntExtra(UBActivity.IntentExtraField.favorites_or_history_or_notes.name(), -1));
	}
}
