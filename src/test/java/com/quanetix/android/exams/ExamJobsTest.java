/*
 * Drives ExamActivity on sample title 701, reached as the index opens it. examIntentFromIndex taps
 * the index's last tab and then its last entry, and returns the intent that was started. open()
 * builds the exam screen, click() feeds a link to the page's WebViewClient, and answer() hands the
 * page's verify alert to its WebChromeClient. ExamProgressDB is then read with UTID to check
 * stored answers, sessions and completion. setUp prepares a fresh install and the fixture, then
 * stops ServerPolling before each test.
 */
package com.quanetix.android.exams;

import static com.quanetix.android.dif.DifFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.dif.DifFixture;
import com.quanetix.android.testing.Device;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.model.RecordDBListModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * On the sample exam title 701, from ExamActivity as the title's index opens its type-2
 * record. The question pages' script can't run here, so the test answers the page's verify
 * alert as the script would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamJobsTest {
	/**
	 * The exam id that ExamProgressDB rows are stored and read under.
	 */
	static final String UTID = "701-1-1";
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		Device.freshInstall(ctx);
		DifFixture.install(ctx);
		// an exam screen of an earlier test is no longer resumed
		ServerPolling.getInstance().stopPolling();
	}

	/** The intent the index's exam entry starts. */
	private Intent examIntentFromIndex() {
		// The index gets the category object for title 701 under the category extra.
		Intent i = new Intent(ctx, IndexActivity.class);
		i.putExtra(UBActivity.IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 701));
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, i).setup().get();
		ListView tabs = find(index.getIndexView().getCurrentView(), ListView.class);
		// The first tap changes the index's current view, so the entry list is looked up again
		// after it.
		tap(tabs, tabs.getAdapter().getCount() - 1);
		ListView entries = find(index.getIndexView().getCurrentView(), ListView.class);
		tap(entries, entries.getAdapter().getCount() - 1);
		return shadowOf(index).getNextStartedActivity();
	}

	/**
	 * Sends a touch-down at (1,1) before the click. The clicked view is the first child, or null
	 * when the list has none laid out.
	 */
	private static void tap(ListView lv, int position) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		lv.performItemClick(lv.getChildCount() > 0 ? lv.getChildAt(0) : null, position, position);
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Returns the controller rather than the activity, so callers can still drive the lifecycle.
	 */
	static ActivityController<ExamActivity> open(Intent intent) {
		ActivityController<ExamActivity> c = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		idle();
		return c;
	}

	/**
	 * The data of the last loadDataWithBaseURL call, which fails on null if the view never loaded
	 * any.
	 */
	static String loaded(WebView wv) {
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of a page as the WebView would. */
	static boolean click(WebView wv, String url) {
		// The result is the client's own: true means the app handled the link and the WebView
		// would not load it.
		boolean handled = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		idle();
		return handled;
	}

	static WebView question(ExamActivity a, int position) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the page at position.
		Fragment f = a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.exams_vp + ":" + position);
		return ((ExamPagerAdapter.WebViewFragment) f).wv;
	}

	/** The page's Guess.verify answer, as its script alerts it. */
	static void answer(ExamActivity a, int position, String choice, boolean correct) throws Exception {
		// The alert text is VERIFY_PREFIX followed by JSON such as
		// {"choice":"A","correct":"true","message":""}, with a no-op confirm listener.
		WebView wv = question(a, position);
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", ExamPagerAdapter.VERIFY_PREFIX
				+ "{\"choice\":\"" + choice + "\",\"correct\":\"" + correct + "\",\"message\":\"\"}", new JsPromptResult(r -> { }));
		// Sleeps in real time and then on the device clock, idling after each, so delayed work
		// from the alert runs before the checks.
		Thread.sleep(120);
		idle();
		SystemClock.sleep(150);
		idle();
	}

	/**
	 * The question counter, read as "n of m".
	 */
	static String qNum(ExamActivity a) {
		return ((TextView) a.findViewById(R.id.q_num_tv)).getText().toString();
	}

	@Test
	public void openExamFromItsIndexEntry() {
		Intent i = examIntentFromIndex();
		assertEquals(ExamActivity.class.getName(), i.getComponent().getClassName());
		ExamActivity a = open(i).get();
		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.exams_vf);
		// Child 0 of the flipper is the intro page.
		assertEquals(0, vf.getDisplayedChild());
		String intro = loaded((WebView) a.findViewById(R.id.exam_intro_wv));
		assertTrue(intro.contains("guess://exam?mode=test"));
		assertEquals("Sample Pharmacology Quiz", ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.tv)).getText().toString());
		IndexRecord rec = (IndexRecord) i.getParcelableExtra(UBActivity.IntentExtraField.record.name());
		// Opening the exam adds its record to the history.
		assertTrue(new RecordDBListModel(a, new HistoryDB(a)).containsRecord(rec));
	}

	@Test
	public void aLinkWithoutAModeBeginsTheExam() {
		ExamActivity a = open(examIntentFromIndex()).get();
		click((WebView) a.findViewById(R.id.exam_intro_wv), "guess://exam?instID=s2&random=0");
		// A link without a mode still leaves the intro for the questions, child 1.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.exams_vf)).getDisplayedChild());
		assertEquals("1 of 3", qNum(a));
	}

	@Test
	public void takeTestAnswersAreStoredAndCounted() throws Exception {
		ExamActivity a = open(examIntentFromIndex()).get();
		WebView intro = (WebView) a.findViewById(R.id.exam_intro_wv);
		// The link's instID t1 is the instance the answers are stored under.
		click(intro, "guess://exam?mode=test&instID=t1&random=0");
		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.exams_vf);
		assertEquals(1, vf.getDisplayedChild());
		assertEquals("1 of 3", qNum(a));
		String q1 = loaded(question(a, 0));
		assertTrue(q1.contains("Which drug class does ibuprofen belong to?") && q1.contains("var Guess"));

		// Next verifies the page (its alert), then pages on
		a.findViewById(R.id.next_b).performClick();
		answer(a, 0, "A", true);
		assertEquals("2 of 3", qNum(a));
		ExamProgressDB db = ExamProgressDB.getDB(a);
		// Stored under UTID, session 0, question code 70111 and instance t1.
		assertEquals("A", db.getAnswer(UTID, 0, 70111, "t1"));
		a.findViewById(R.id.previous_b).performClick();
		// Previous verifies page 1 with no choice, then the page-0 answer "C" replaces "A".
		answer(a, 1, "", false);
		answer(a, 0, "C", false);
		assertEquals("C", db.getAnswer(UTID, 0, 70111, "t1"));
		assertEquals("1 of 3", qNum(a));
	}

	@Test
	public void summarySubmitResetFavoriteAndHome() throws Exception {
		ActivityController<ExamActivity> c = open(examIntentFromIndex());
		ExamActivity a = c.get();
		click((WebView) a.findViewById(R.id.exam_intro_wv), "guess://exam?mode=test&instID=t1&random=0");
		answer(a, 0, "A", true);
		a.findViewById(R.id.next_b).performClick();
		answer(a, 1, "A", false);
		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.exams_vf);
		a.findViewById(R.id.next_b).performClick();
		a.findViewById(R.id.next_b).performClick();
		// Two further Next presses move past the last question to the summary page, child 2.
		assertEquals(2, vf.getDisplayedChild());
		WebView info = (WebView) a.findViewById(R.id.exam_info_wv);
		// Two of the three questions were answered: 2/3 is 66.67%.
		assertTrue(loaded(info).contains("66.67% complete"));
		assertTrue(loaded(info).contains("ap:goToQuestion2"));

		click(info, "ap:submit");
		ExamProgressDB db = ExamProgressDB.getDB(a);
		assertTrue(db.isExamCompleted(UTID, 0, "t1"));
		// Only the first answer was correct, so the score is 1/3.
		assertTrue(loaded(info).contains("Score: 1/3"));
		assertTrue("the web view would load the link itself", click(info, "ap:goToQuestion1"));
		assertEquals(1, vf.getDisplayedChild());
		// Link numbers count from 0: goToQuestion1 shows "2 of 3".
		assertEquals("2 of 3", qNum(a));
		a.findViewById(R.id.next_b).performClick();
		a.findViewById(R.id.next_b).performClick();
		click(info, "ap:reset");
		assertEquals(0, vf.getDisplayedChild());
		// Reset returns to the intro and opens session 1.
		assertEquals(1, db.getExamSession(UTID, "t1", false));

		// the favorite toggle and home, from the intro's menu
		IndexRecord rec = (IndexRecord) a.getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		RecordDBListModel favs = new RecordDBListModel(a, new FavoritesDB(a));
		// The menu toggle adds the exam's record to the favorites.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
		assertTrue(new RecordDBListModel(a, new FavoritesDB(a)).containsRecord(rec));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
		assertTrue(a.isFinishing());
		// Home finishes the activity with result code 1 and a go_home extra.
		assertEquals(1, shadowOf(a).getResultCode());
		assertNotNull(shadowOf(a).getResultIntent().getStringExtra(UBActivity.IntentExtraField.go_home.name()));
		assertFalse(favs == null);
	}
}
