/*
 * Robolectric tests that run the app's screens against sample title 101 after Device.synced has
 * filled the device's data. Helpers get the intent that the home row starts, tap list rows the way
 * a user does (a touch, then a click), find the ListView on IndexView's current page and look up
 * rows by their name. Each test builds the next activity from a captured intent and checks which
 * activity, record or anchor follows each action. The main looper is idled after every action so
 * that posted work runs before the asserts; waitFor polls for dialogs that appear later.
 */
package com.quanetix.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.VideoActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.testing.Device;
import com.quanetix.android.view.IndexView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/**
 * On the SQL-style sample title 101, synced by the app's own sync (Device): open the title
 * from its home row, browse its index, read records with their sections, cross-links, links,
 * images and video.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Every test starts from a freshly synced device, so the category database and the records
		// of title 101 exist.
		Device.synced(ctx);
	}

	/** The phone home screen's row of title 101, tapped: the intent MainActivity starts. */
	private Intent homeRowTap() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the home screen is made once the splash screen's time is up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ListView cats = (ListView) home.findViewById(R.id.cats_lv);
		for (int i = 0; i < cats.getAdapter().getCount(); i++) {
			Object c = cats.getAdapter().getItem(i);
			// The row is chosen by category code rather than by position, so other rows on the
			// home screen do not matter.
			if (c instanceof ContentCategory && ((ContentCategory) c).getCatCode() == 101) {
				// getView builds a row view to pass as the clicked view; the position is also
				// passed as the row id.
				cats.performItemClick(cats.getAdapter().getView(i, null, cats), i, i);
				idle();
				// MainActivity starts the next screen itself, and the shadow records that intent
				// without launching it.
				return shadowOf(home).getNextStartedActivity();
			}
		}
		throw new AssertionError("no home row for title 101");
	}

	/** The intent the tablet home screen's title tile starts (MainActivity, tablet categories). */
	private Intent tabletTileIntent() {
		Intent i = new Intent(ctx, IndexAndRecActivity.class);
		// The tablet tile is not tapped: the test builds the same intent directly, with the
		// title's category as the extra.
		i.putExtra(UBActivity.IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101));
		return i;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A list tap as the user makes it: IndexView acts only on a click that followed a touch. */
	private static void tap(ListView lv, int position) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (1,1) is sent; that is the touch IndexView looks for before it acts
		// on the click.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The first visible child stands in for the clicked view, or null when the list has no
		// children yet.
		lv.performItemClick(lv.getChildCount() > 0 ? lv.getChildAt(0) : null, position, position);
		idle();
	}

	private static ListView currentList(IndexView iv) {
		View page = iv.getCurrentView();
		// A page is either a ListView itself or a layout with one inside it, such as a list under
		// the jump-to box.
		return page instanceof ListView ? (ListView) page : findList(page);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView lv = findList(g.getChildAt(i));
				if (lv != null)
					return lv;
			}
		}
		return null;
	}

	private static int positionOf(ListAdapter a, String name) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Only IndexNode and IndexEntry rows have names; other rows, such as the banner, get
			// null and never match.
			String n = o instanceof IndexNode ? ((IndexNode) o).getName() : o instanceof IndexEntry ? ((IndexEntry) o).getName() : null;
			if (name.equals(n))
				return i;
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void openTitleOnPhoneBrowseIndexAndOpenEntry() {
		Intent open = homeRowTap();
		// On the phone layout the home row opens IndexActivity, not the combined index-and-record
		// screen.
		assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
		IndexActivity a = Robolectric.buildActivity(IndexActivity.class, open).setup().get();
		IndexView iv = a.getIndexView();
		ListView tabs = currentList(iv);
		// banner row, then the four tabs
		assertEquals(5, tabs.getAdapter().getCount());

		tap(tabs, positionOf(tabs.getAdapter(), "Drug Classes"));
		assertTrue(iv.canGoBack());
		ListView list = currentList(iv);
		tap(list, positionOf(list.getAdapter(), "Antihypertensives"));
		ListView sub = currentList(iv);
		// A short sub-list like this one gets no jump-to box.
		assertEquals(2, sub.getAdapter().getCount());
		assertEquals(View.GONE, iv.getCurrentView().findViewById(R.id.jump_to_group).getVisibility());

		tap(sub, positionOf(sub.getAdapter(), "Beta Blockers: Dosing"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
		// The entry's record extra carries both the record id and the anchor inside it.
		Record r = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals(1002, r.getId());
		assertEquals("dosing", r.getAnchor());

		// back leaves the sub-index, then the list
		a.onBackPressed();
		a.onBackPressed();
		// Two backs return from the sub-index and the list to the tab page, where there is no more
		// history.
		assertTrue(!iv.canGoBack());

		// a tab that names a record opens it directly
		tap(tabs, positionOf(tabs.getAdapter(), "About this Title"));
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(1004, ((Record) next.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());

		// a long alphabetical list has the jump-to box; text that matches no row is taken back
		tap(tabs, positionOf(tabs.getAdapter(), "Drug Index"));
		ListView drugs = currentList(iv);
		assertEquals(View.VISIBLE, iv.getCurrentView().findViewById(R.id.jump_to_group).getVisibility());
		EditText jump = iv.getCurJumpToEditText();
		jump.setText("Agent 4");
		// Typing moves the list's selection to the row that matches the text.
		assertEquals(39, drugs.getSelectedItemPosition());
		jump.setText("Agent 4x");
		// When the typed text matches no row, the last character is taken back, leaving text that
		// still matches.
		assertEquals("Agent 4", jump.getText().toString());
		a.onBackPressed();

		// and back on the tabs leaves the screen
		a.onBackPressed();
		// With no index history left, back finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
	public void openTitleOnTabletShowsIndexAndRecordPane() {
		// The xlarge landscape qualifiers put the app into tab mode, with the index and the record
		// pane on one screen.
		IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, tabletTileIntent()).setup().get();
		idle();
		assertTrue(UBActivity.getTabMode());
		// the title's default record (pt "default") in the record pane
		assertEquals(1004, a.getRecordView().getRecord().getId());

		IndexView iv = a.getIndexView();
		ListView tabs = currentList(iv);
		tap(tabs, positionOf(tabs.getAdapter(), "Topics"));
		ListView topics = currentList(iv);
		tap(topics, positionOf(topics.getAdapter(), "Hypertension"));
		// In tab mode a tapped topic loads into the record pane, and no record screen is started.
		assertEquals(1001, a.getRecordView().getRecord().getId());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	private RecordActivity openRecord(int id) {
		Intent i = new Intent(ctx, RecordActivity.class);
		ContentCategory cat = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101);
		// The record key has the form "<id>-0-0" and carries the title's category.
		i.putExtra(UBActivity.IntentExtraField.record.name(), Record.createRecord(ctx, id + "-0-0", cat, null));
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		idle();
		return a;
	}

	/**
	 * Runs the check up to 52 times, idling the main looper before each try and sleeping 20 ms
	 * after each failure, then rethrows the last AssertionError.
	 */
	private static void waitFor(Runnable check) throws InterruptedException {
		for (int n = 0; ; n++) {
			idle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				if (n > 50)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void readRecordSectionsCrossLinksAndLinks() throws Exception {
		final RecordActivity a = openRecord(1001);
		WebView wv = a.getRecordView().getWV();
		// The record page is loaded as data, so the test reads the last HTML given to
		// loadDataWithBaseURL.
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("id=\"page2\"") && html.contains("Treatment"));
		assertTrue(html.contains("jquery-1.11.0.min.js") && html.contains("highlight.js"));

		a.findViewById(R.id.sections_b).performClick();
		// The sections dialog shows up after the click has been handled, so the check polls for
		// it.
		waitFor(new Runnable() {
			public void run() {
				assertNotNull(a.getListDialogListView());
				assertEquals(3, a.getListDialogListView().getAdapter().getCount());
			}
		});
		// Row 2 is the third section, whose anchor is page2.
		a.getListDialogListView().performItemClick(null, 2, 2);
		assertTrue(a.getRecordView().getRecord().getCurUrl().endsWith("#page2"));

		assertEquals(View.VISIBLE, a.findViewById(R.id.crosslinks_b).getVisibility());
		a.findViewById(R.id.crosslinks_b).performClick();
		waitFor(new Runnable() {
			public void run() {
				assertEquals(2, a.getListDialogListView().getAdapter().getCount());
			}
		});

		// a link to another record of the same title
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The WebView reports the anchor as the tapped element, as a real tap would, before the
		// client gets the URL.
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "ap:1003#rate"));
		client.shouldOverrideUrlLoading(wv, "ap:1003#rate");
		idle();
		Record r = a.getRecordView().getRecord();
		assertEquals(1003, r.getId());
		assertEquals("rate", r.getAnchor());
		// Following the link adds to the record view's own history, so back can return to record
		// 1001.
		assertTrue(a.getRecordView().canGoBack());

		// a link into the other (Palm-style) title opens a new record screen
		client.shouldOverrideUrlLoading(wv, "ap:2004");
		idle();
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(2004, ((Record) other.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());

		// search from the record: SearchActivity gets the record as text and hands back the pick
		shadowOf(a).clickMenuItem(R.id.action_search);
		// The search menu item starts SearchActivity and passes the current record as a string
		// extra.
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertNotNull(search.getStringExtra(UBActivity.IntentExtraField.record.name()));
		Intent picked = new Intent().putExtra(UBActivity.IntentExtraField.record.name(),
				Record.createRecord(ctx, "1004-0-0", CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 101), null));
		// The chosen record is delivered as the search screen's result and replaces the record on
		// show.
		shadowOf(a).receiveResult(search, 1, picked);
		idle();
		assertEquals(1004, a.getRecordView().getRecord().getId());

		a.findViewById(R.id.find_in_page_b).performClick();
		assertNotNull(a.getSupportActionBar().getCustomView().findViewById(R.id.find_on_page_search_query));
		// the find-next button shows a word, not only the placeholder image
		ViewGroup next = (ViewGroup) a.getSupportActionBar().getCustomView().findViewById(R.id.find_next).getParent();
		// Child 1 of the find-next button's parent is the text label.
		assertEquals(ctx.getString(R.string.rec_find_next), ((TextView) next.getChildAt(1)).getText().toString());
	}

	@Test
	public void aMailLinkWithoutASubjectLeavesItEmpty() throws Exception {
		RecordActivity a = openRecord(1001);
		WebView wv = a.getRecordView().getWV();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:a@b.org?body=Hi");
		idle();
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With no subject in the mailto link, the subject extra is the empty string, not null.
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void recordImagesAndVideo() throws Exception {
		RecordActivity a = openRecord(1002);
		WebView wv = a.getRecordView().getWV();
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// the inline image now points at the file written from the title's dt table
		File fig = new File(UBActivity.getDataTempDir(ctx), "images/101-fig1.png");
		assertTrue(fig.exists() && html.contains(android.net.Uri.fromFile(fig).toString()));
		File clip = new File(UBActivity.getDataTempDir(ctx), "videos/101-clip.mp4");
		assertTrue(clip.exists() && html.contains(android.net.Uri.fromFile(clip).toString()));

		WebViewClient client = shadowOf(wv).getWebViewClient();
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "img:5010:chart.png"));
		// An img link names the image by number and file name; it opens ImageActivity, which has
		// to find a non-empty file.
		client.shouldOverrideUrlLoading(wv, "img:5010:chart.png");
		idle();
		Intent img = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), img.getComponent().getClassName());
		ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, img).setup().get();
		assertTrue(new File(ia.getImage().getFileUri().getPath()).length() > 0);

		// The vid link is resolved to the same clip file the page embeds, and that file URI goes
		// to VideoActivity as the url extra.
		client.shouldOverrideUrlLoading(wv, "vid:101:clip.mp4");
		idle();
		Intent vid = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), vid.getComponent().getClassName());
		assertEquals(android.net.Uri.fromFile(clip).toString(), vid.getStringExtra(UBActivity.IntentExtraField.url.name()));
		Activity va = Robolectric.buildActivity(VideoActivity.class, vid).setup().get();
		// VideoActivity stays open, meaning it accepted the clip's URI.
		assertTrue(!va.isFinishing());
	}
}
