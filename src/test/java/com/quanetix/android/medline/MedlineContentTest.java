/*
 * Checks the ways into MEDLINE from content records. A PubMed link tapped on a content page opens
 * that citation, and a journal issue reached from its index screen shows a table of contents whose
 * article loads in the same screen, with back returning to the contents. The device is synced with
 * the sample account but is not the standalone app. openRecord builds a record screen from a
 * category code and a record id.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanetix.android.IndexActivity;
import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;
import com.quanetix.android.record.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A content page's PubMed link opens the citation; a journal record shows its contents. */
@RunWith(RobolectricTestRunner.class)
public class MedlineContentTest {

	/**
	 * Application context, set again before every test.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		MedlineEnv.install(ctx, true, false);
	}

	private RecordActivity openRecord(int catCode, int id, String title) {
		ContentCategory cat = CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, catCode);
		Intent i = new Intent(ctx, RecordActivity.class);
		// The record key is the id followed by -0-0; for example, 1001 gives "1001-0-0".
		i.putExtra(UBActivity.IntentExtraField.record.name(), Record.createRecord(ctx, id + "-0-0", cat, title));
		return Robolectric.buildActivity(RecordActivity.class, i).setup().get();
	}

	@Test
	public void pubMedLinkOnAContentPageOpensThatCitation() throws Exception {
		RecordActivity a = openRecord(101, 1001, null);
		WebView wv = a.getRecordView().getWV();
		String link = MedlineEnv.base() + "apis/capi/3100002";
		// The hit test is set first, so the client is handed a link that reports an anchor, as a
		// real tap on a link would.
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
		final Intent[] next = new Intent[1];
		// The citation screen is started after work posted back to the main looper, hence the
		// wait.
		MedlineEnv.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(MedlineCitationActivity.class.getName(), next[0].getComponent().getClassName());
		Citation c = next[0].getParcelableExtra(UBActivity.IntentExtraField.medline_citation.name());
		assertEquals("3100002", c.getPMID());
		// The parcelled citation carries both the PMID and the title, so the citation screen gets
		// its title without a search.
		assertEquals("Biomarkers of airway inflammation for the diagnosis of asthma in children", c.getTitle());
	}

	@Test
	public void journalRecordShowsItsContentsAndOpensAnArticle() throws Exception {
		// the sample journal (catCode 801, issue 8301) as the sync put it on the device, opened
		// from its home row's index screen
		Intent home = new Intent(ctx, IndexActivity.class);
		home.putExtra(UBActivity.IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 801));
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, home).setup().get();
		ListView issues = (ListView) index.findViewById(R.id.index_node_lv);
		assertEquals(2, issues.getAdapter().getCount()); // banner, issue 8301
		// Passes a real row view built by the adapter, unlike the other item clicks here, which
		// pass null.
		issues.performItemClick(issues.getAdapter().getView(1, null, issues), 1, 1);
		// peek leaves the intent in place, so getNextStartedActivity on the next line still
		// returns it.
		MedlineEnv.waitFor(() -> shadowOf(index).peekNextStartedActivity() != null);
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class, shadowOf(index).getNextStartedActivity())
				.setup().get();
		assertTrue(a.getRecordView().getRecord() instanceof Journal);
		// The table of contents is added to its frame later, so the test waits until the list and
		// its adapter both exist.
		MedlineEnv.waitFor(() -> findList(a) != null && findList(a).getAdapter() != null);
		ListView toc = findList(a);
		// Two items, and item 1 is the article that is then opened.
		assertEquals(2, toc.getAdapter().getCount());
		assertEquals("Fractional exhaled nitric oxide to guide asthma treatment",
				((JournalArticle) toc.getAdapter().getItem(1)).getTitle(ctx));
		toc.performItemClick(null, 1, 1);
		// The article replaces the journal in the same record screen rather than starting a new
		// activity.
		MedlineEnv.waitFor(() -> a.getRecordView().getRecord() instanceof JournalArticle);
		assertEquals(MedlineEnv.base() + "apis/capi/3100015?ck=" + MedlineEnv.key(), shadowOf(a.getRecordView().getWV()).getLastLoadedUrl());
		// back returns to the issue's contents
		a.onBackPressed();
		assertTrue(a.getRecordView().getRecord() instanceof Journal);
	}

	/**
	 * Returns the frame's first child as the contents list. It gives null while the frame is
	 * absent or empty, which lets waitFor keep polling.
	 */
	private static ListView findList(RecordActivity a) {
		android.view.ViewGroup fl = (android.view.ViewGroup) a.findViewById(R.id.journal_toc_lv_fl);
		return fl != null && fl.getChildCount() > 0 ? (ListView) fl.getChildAt(0) : null;
	}
}
