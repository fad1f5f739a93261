/*
 * Drives search on the sample titles through Robolectric: the index search on phone and tablet,
 * full-text search started from a record's selected text, the title filter and voice search, the
 * Glimpse dialog, and FTSearch queries run on a title's database. Each test starts from the sample
 * account signed in and synced. Results appear asynchronously, so the tests poll with waitFor and
 * waitForRow, which idle the main looper on each round, before tapping a row by its title. Started
 * activities are read from Robolectric shadows and then built from those same intents, so each
 * step's intent is what the next screen gets.
 */
package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * On the sample titles: index search, full-text search from a record, filter and voice,
 * Glimpse, and a link picked for a record.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * The Robolectric application context for every test and database call here.
	 */
	private Context ctx;

	/**
	 * Runs before every test so each starts with the sample account signed in and synced.
	 */
	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		SearchFixture.install(ctx);
	}

	/**
	 * Runs the tasks queued on Robolectric's main looper; also used by SearchFixture.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Retries check until it passes; only AssertionError is retried, any other exception ends the
	 * wait at once. Failures at n from 0 to 100 sleep 20 ms, and the failure at n = 101 is
	 * rethrown, so 102 checks over about two seconds.
	 */
	static void waitFor(Runnable check) throws InterruptedException {
		for (int n = 0; ; n++) {
			idle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				if (n > 100)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Rows are IndexEntry (matched by name) or else cast to SearchResult (matched by title); the
	 * first match wins and no match throws AssertionError, which lets waitFor keep retrying.
	 */
	private static int positionOf(ListAdapter a, String title) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			String n = o instanceof IndexEntry ? ((IndexEntry) o).getName() : ((SearchResult) o).getTitle();
			if (title.equals(n))
				return i;
		}
		throw new AssertionError("no row " + title);
	}

	private static void waitForRow(final ListView lv, final String title) throws InterruptedException {
		waitFor(new Runnable() {
			public void run() {
				// A null adapter also counts as not there yet.
				assertNotNull(lv.getAdapter());
				positionOf(lv.getAdapter(), title);
			}
		});
	}

	private static void tap(ListView lv, String title) {
		int p = positionOf(lv.getAdapter(), title);
		lv.performItemClick(null, p, p);
		idle();
	}

	/** The home screen as the launcher starts it, past its splash. */
	private MainActivity home() throws Exception {
		// Built as the launcher starts it: MAIN with the LAUNCHER category, marked as the task
		// root before setup.
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity.class);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i);
		shadowOf(c.get()).setIsTaskRoot(true);
		MainActivity m = c.setup().visible().get();
		// Advances the main looper's clock 35 times by 100 ms, 3.5 s in all, sleeping 20 ms of
		// real time each step so background work can keep pace.
		for (int t = 0; t < 3500; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return m;
	}

	/** A speech recognizer installed on the device (the host's part). */
	private void registerRecognizer() {
		// Registers an activity for ACTION_RECOGNIZE_SPEECH, so the package manager reports a
		// recognizer when the app asks for one.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "speech";
		ri.activityInfo.name = "speech.Recognizer";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
	}

	/**
	 * The recognizer's result intent, with EXTRA_RESULTS holding one candidate.
	 */
	private static Intent heard(String words) {
		ArrayList<String> l = new ArrayList<String>();
		l.add(words);
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, l);
	}

	private SearchActivity startSearch(Intent i) {
		return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
	}

	@Test
	public void indexSearchDrillsIntoSubIndexAndOpensHit() throws Exception {
		// the home screen's search item starts the search screen on a phone
		MainActivity home = home();
		// On a phone the search item starts SearchActivity; on a tablet it shows a dialog instead.
		shadowOf(home).clickMenuItem(R.id.action_search);
		Intent si = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), si.getComponent().getClassName());
		SearchActivity a = startSearch(si);
		EditText et = (EditText) a.findViewById(R.id.search_et);
		final ListView lv = (ListView) a.findViewById(R.id.search_results_lv);

		et.setText("anti");
		// Typing starts the index search; rows arrive asynchronously.
		waitForRow(lv, "Antihypertensives");
		tap(lv, "Antihypertensives");
		// Tapping drills into the entry's sub-index: three rows, the first an entry with id -1.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(-1, ((IndexEntry) lv.getAdapter().getItem(0)).getId());
		tap(lv, "Antihypertensives");
		positionOf(lv.getAdapter(), "Antihypertensives");
		// Tapping the entry again leaves a single row that still bears its name.
		assertEquals(1, lv.getAdapter().getCount());

		// the Palm-style title is searched too; an exam entry opens the exam screen
		et.setText("cardiol");
		waitForRow(lv, "Cardiology");
		tap(lv, "Cardiology");
		// The "Cardiology" sub-index has four rows; "Heart Failure" opens record 2004.
		assertEquals(4, lv.getAdapter().getCount());
		tap(lv, "Heart Failure");
		assertEquals(2004, ((Record) shadowOf(a).getNextStartedActivity().getParcelableExtra(IntentExtraField.record.name())).getId());
		et.setText("quiz");
		waitForRow(lv, "Sample Pharmacology Quiz");
		tap(lv, "Sample Pharmacology Quiz");
		// An exam entry starts ExamActivity rather than RecordActivity.
		assertEquals(ExamActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		et.setText("fibrill");
		waitForRow(lv, "Atrial Fibrillation");
		tap(lv, "Atrial Fibrillation");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		Record r = next.getParcelableExtra(IntentExtraField.record.name());
		assertEquals(1003, r.getId());
		// The opened record carries the typed text as its search string.
		assertEquals("fibrill", r.getSearchString());

		// the record screen highlights the searched words once its page is loaded
		RecordActivity ra = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
		idle();
		WebView wv = ra.getRecordView().getWV();
		// Calls onPageFinished with the base URL of the last loadDataWithBaseURL, as the WebView
		// would after loading; the 500 ms of looper time lets the highlight call run.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals("javascript: highlightWords('fibrill')", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void tabletSearchDialogOpensHitAndVoiceFillsIt() throws Exception {
		registerRecognizer();
		MainActivity home = home();
		// The xlarge landscape qualifier puts the app in tab mode.
		assertTrue(UBActivity.getTabMode());
		shadowOf(home).clickMenuItem(R.id.action_search);
		// In tab mode the search item shows a dialog on the home screen.
		Dialog d = ShadowDialog.getLatestDialog();
		EditText et = (EditText) d.findViewById(R.id.search_et);
		ListView lv = (ListView) d.findViewById(R.id.search_results_lv);
		et.setText("hyper");
		waitForRow(lv, "Hypertension: Treatment");
		tap(lv, "Hypertension: Treatment");
		Intent next = shadowOf(home).getNextStartedActivity();
		// On a tablet the hit opens IndexAndRecActivity, with the searched text kept in the
		// record.
		assertEquals(IndexAndRecActivity.class.getName(), next.getComponent().getClassName());
		Record r = next.getParcelableExtra(IntentExtraField.record.name());
		assertEquals(1001, r.getId());
		assertEquals("hyper", r.getSearchString());
		// Picking a hit clears the box and closes the dialog.
		assertEquals("", et.getText().toString());
		assertFalse(d.isShowing());

		// voice search from the dialog: the home screen gets the result and shows it in the dialog
		shadowOf(home).clickMenuItem(R.id.action_search);
		// The voice button starts the recognizer for a result from the home activity;
		// receiveResult hands it heard("atrial"), and the dialog shows again with the words filled
		// in.
		d.findViewById(R.id.search_voice_b).performClick();
		ShadowActivity.IntentForResult ifr = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ifr.intent.getAction());
		shadowOf(home).receiveResult(ifr.intent, Activity.RESULT_OK, heard("atrial"));
		assertTrue(d.isShowing());
		assertEquals("atrial", et.getText().toString());
		waitForRow(lv, "Atrial Fibrillation");
	}

	@Test
	public void fullTextSearchFromSelectedTextReturnsTheHitToTheRecord() throws Exception {
		RecordActivity ra = SearchFixture.openRecord(ctx, 1001);
		// the page's fts: alert hands the selected text to the record screen
		WebView rwv = ra.getRecordView().getWV();
		// The page's "fts:" alert with the selected text.
		rwv.getWebChromeClient().onJsAlert(rwv, "", "fts:fibrillation", new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
			}
		}));
		idle();
		// The record starts SearchActivity for a result, with the text in search_data.
		ShadowActivity.IntentForResult ifr = shadowOf(ra).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), ifr.intent.getComponent().getClassName());
		assertEquals("fibrillation", ifr.intent.getStringExtra(IntentExtraField.search_data.name()));

		SearchActivity a = startSearch(ifr.intent);
		ListView lv = (ListView) a.findViewById(R.id.search_results_lv);
		waitForRow(lv, "Atrial Fibrillation");
		// The full-text search finds one hit, record 1003, whose snippet holds the word.
		assertEquals(1, lv.getAdapter().getCount());
		SearchResult sr = (SearchResult) lv.getAdapter().getItem(0);
		assertEquals(1003, sr.getDocid());
		assertTrue(sr.getSnippet().toLowerCase().contains("fibrillation"));

		tap(lv, "Atrial Fibrillation");
		assertTrue(a.isFinishing());
		// Tapping a full-text hit finishes the search with result code 1 and the picked record in
		// the result intent.
		assertEquals(1, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		Record r = result.getParcelableExtra(IntentExtraField.record.name());
		assertEquals(1003, r.getId());

		// the record screen shows the picked record
		shadowOf(ra).receiveResult(ifr.intent, 1, result);
		idle();
		// Handing that result back makes the record screen show 1003.
		assertEquals(1003, ra.getRecordView().getRecord().getId());
	}

	@Test
	public void filterViewAndVoiceSearch() throws Exception {
		registerRecognizer();
		final SearchActivity a = startSearch(new Intent(ctx, SearchActivity.class));
		EditText et = (EditText) a.findViewById(R.id.search_et);
		final ListView lv = (ListView) a.findViewById(R.id.search_results_lv);
		et.setText("beta");
		waitForRow(lv, "Beta Blockers: Dosing");

		// leave out the SQL-style title: back from the filter repeats the search without it
		a.findViewById(R.id.search_filter_b).performClick();
		ListView filter = (ListView) a.findViewById(R.id.search_filter_lv);
		assertEquals(View.VISIBLE, filter.getVisibility());
		// Starts at one past the last row and takes the row titled "Cardiology Essentials", the
		// title whose catcode 101 the check below leaves out.
		int p101 = filter.getAdapter().getCount();
		for (int i = 0; i < filter.getAdapter().getCount(); i++)
			if ("Cardiology Essentials".equals(filter.getAdapter().getItem(i)))
				p101 = i;
		filter.performItemClick(null, p101, p101);
		// Back while the filter is shown returns true, hides the filter and runs the search again
		// without the title.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.findViewById(R.id.search_filter_lv).isShown());
		// Every row of the repeated search is an IndexEntry whose catcode is not 101.
		waitFor(new Runnable() {
			public void run() {
				for (int i = 0; i < lv.getAdapter().getCount(); i++)
					assertTrue(((IndexEntry) lv.getAdapter().getItem(i)).getCatCode() != 101);
			}
		});

		// voice: the recognizer's best match goes into the search box
		SearchActivity b = startSearch(new Intent(ctx, SearchActivity.class));
		b.findViewById(R.id.search_voice_b).performClick();
		ShadowActivity.IntentForResult ifr = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ifr.intent.getAction());
		// The request code is UBActivity.VOICE_RECOGNITION_REQUEST_CODE; the recognizer's best
		// match then fills the box and runs the search.
		assertEquals(UBActivity.VOICE_RECOGNITION_REQUEST_CODE, ifr.requestCode);
		shadowOf(b).receiveResult(ifr.intent, Activity.RESULT_OK, heard("hypertension"));
		assertEquals("hypertension", ((EditText) b.findViewById(R.id.search_et)).getText().toString());
		waitForRow((ListView) b.findViewById(R.id.search_results_lv), "Hypertension: Treatment");
	}

	@Test
	public void glimpseShowsFirstQluEntryAndViewRecordOpensIt() throws Exception {
		RecordActivity ra = SearchFixture.openRecord(ctx, 1001);
		// copied text is looked up, before any Glimpse has shown
		ClipboardManager cm = (ClipboardManager) ra.getSystemService(Context.CLIPBOARD_SERVICE);
		// Setting the primary clip makes the record screen look up the copied text in the Glimpse
		// dialog.
		cm.setPrimaryClip(ClipData.newPlainText("", "Beta Blockers"));
		idle();
		final Dialog d = ShadowDialog.getLatestDialog();
		final WebView wv = (WebView) d.findViewById(R.id.glimpse_wv);
		waitFor(new Runnable() {
			public void run() {
				assertEquals(View.VISIBLE, wv.getVisibility());
			}
		});
		// The dialog's page for "Beta Blockers" holds the word "adrenergic".
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("adrenergic"));

		// the page's ubglimpse: alert hands the selected word to the record screen
		WebView rwv = ra.getRecordView().getWV();
		// The page's "ubglimpse:" alert with JSON of the selected text and its length.
		rwv.getWebChromeClient().onJsAlert(rwv, "", "ubglimpse:{\"text\":\"atrial fibrillation\",\"length\":19}",
				new JsResult(new JsResult.ResultReceiver() {
					public void onJsResultComplete(JsResult r) {
					}
				}));
		waitFor(new Runnable() {
			public void run() {
				assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("irregular"));
			}
		});
		// View record opens the record behind the shown entry, 1003.
		d.findViewById(R.id.view_record_b).performClick();
		idle();
		Intent next = shadowOf(ra).getNextStartedActivity();
		assertEquals(1003, ((Record) next.getParcelableExtra(IntentExtraField.record.name())).getId());

		// a word no QLU title has
		ra.showGlimpse("zebra");
		waitFor(new Runnable() {
			public void run() {
				assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("zebra"));
			}
		});
		// A word with no entry still loads a page naming it, and View record is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.view_record_b).getVisibility());
	}

	@Test
	public void fullTextQueryOnTheTitlesFtsTable() throws Exception {
		ArrayList<com.quanetix.android.category.ContentCategory> cats = new ArrayList<com.quanetix.android.category.ContentCategory>();
		cats.add(CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101));
		FTSearch fts = new FTSearch();
		// a phrase in quotes, stray punctuation turned to spaces
		ArrayList<SearchResult> rs = fts.multiSearch(ctx, cats, "\"heart rate\"");
		assertEquals(1, rs.size());
		assertEquals(1002, rs.get(0).getDocid());
		assertEquals("Beta Blockers", rs.get(0).getTitle());
		// The stray ? and the unmatched quote are turned to spaces, leaving words found only in
		// 1003.
		rs = fts.multiSearch(ctx, cats, "stroke? \"rhythm");
		assertEquals(1, rs.size());
		assertEquals(1003, rs.get(0).getDocid());
		rs = fts.multiSearch(ctx, cats, "beta-blockers");
		// Three hits, ordered from the highest rank down.
		assertEquals(3, rs.size());
		for (int i = 1; i < rs.size(); i++)
			assertTrue(rs.get(i - 1).getRank() >= rs.get(i).getRank());
		// No hits give an empty list.
		assertEquals(0, fts.multiSearch(ctx, cats, "zebra").size());
	}

	@Test
	public void aTitleSearchLimitedToTitlesTakesItsFlagInAnyCase() throws Exception {
		String base = ctx.getString(R.string.base_data_dir), crId = PropsLoader.getCreatorId(ctx);
		// Opens title 101's SQLite file in the app's data directory for this creator id.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(base, crId)
				+ SQLiteDB.getRecByCatcode(101, base, crId).getDBName(), null, SQLiteDatabase.OPEN_READWRITE);
		// Sets the limitedfts row of pt to 'TRUE' in upper case, as the test's name has it, the
		// flag is taken in any case.
		db.execSQL("INSERT OR REPLACE INTO pt VALUES ('limitedfts', 'TRUE')");
		db.close();
		ArrayList<com.quanetix.android.category.ContentCategory> cats = new ArrayList<com.quanetix.android.category.ContentCategory>();
		cats.add(CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101));
		// With the flag set, the hit's snippet is the record's title instead of text from its
		// body.
		assertEquals("Beta Blockers", new FTSearch().multiSearch(ctx, cats, "\"heart rate\"").get(0).getSnippet());
	}
}
