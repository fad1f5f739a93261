/*
 * Checks the MEDLINE home rows that show feeds: the journals list and one journal's articles, the
 * For You feed with its one-time intro, and a saved search that opens its feed. After each action
 * it compares the app's screens with the stub server's For You profile. setUp syncs the sample
 * account without the standalone app and builds a bare activity for launching. homeRow turns a
 * resource type code into the home-row category that openMedlineActivity receives.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanetix.android.MedlineResultsActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.resource.ResourceDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journals list and a journal's articles, the For You feed, a saved search's feed. */
@RunWith(RobolectricTestRunner.class)
public class MedlineFeedsTest {

	/**
	 * Bare activity used as the launching and database context.
	 */
	private Activity home;
	/**
	 * The sample customer key, sent as ck to the stub.
	 */
	private String key;

	@Before
	public void setUp() throws Exception {
		MedlineEnv.install(RuntimeEnvironment.getApplication(), true, false);
		home = Robolectric.buildActivity(Activity.class).setup().get();
		key = MedlineEnv.key();
	}

	/**
	 * Fetched fresh from the stub on every call, so it shows changes the app has posted, such as a
	 * reset count or the intro being seen.
	 */
	private JSONObject profile() throws Exception {
		return new JSONObject(MedlineEnv.get("apis/foru-profile?ck=" + key + "&ln=en&pl=an&cid=x"));
	}

	private ForuCategory homeRow(String type, ForuCategory.ForuCatType t) {
		// The row's category is built from the resource stored under the given type code.
		return new ForuCategory(home, ResourceDB.getResourceDB(home).getResourceByType(home, type), t);
	}

	@Test
	public void journalsListOpensAJournalsArticles() throws Exception {
		UBActivity.openMedlineActivity(home, homeRow("JNL", ForuCategory.ForuCatType.foru_journals), null);
		MedlineResultsActivity a = MedlineEnv.next(home, MedlineResultsActivity.class);
		final MedlJournalsFrag jf = (MedlJournalsFrag) a.getSupportFragmentManager().getFragments().get(0);
		// The progress bar disappears once the journals have loaded; only then are the rows
		// counted.
		MedlineEnv.waitFor(() -> jf.getView().findViewById(R.id.pbrl).getVisibility() == View.GONE);
		RecyclerView rv = (RecyclerView) jf.getView().findViewById(R.id.rv);
		assertEquals(4, rv.getAdapter().getItemCount()); // header, JRC, NPT, add/remove
		View jrc = bind(rv, 1);
		assertEquals("JRC", ((TextView) jrc.findViewById(R.id.journal_code_tv)).getText().toString());
		// The first feed in the profile is expected to be JRC, and its updated count is shown as
		// plain text, for example 3 as "3".
		int updated = profile().getJSONArray("feeds").getJSONObject(0).getInt("updatedcount");
		assertEquals("" + updated, ((TextView) jrc.findViewById(R.id.journal_updated_count_tv)).getText().toString());

		// Position 3 is the add/remove row, which opens the journal-feeds page in a web screen.
		bind(rv, 3).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra(UBActivity.IntentExtraField.url.name()).startsWith(MedlineEnv.base() + "apis/journal-feeds?ck=" + key));

		// Clicks the JRC row bound above, which opens that journal's results.
		jrc.performClick();
		MedlResultsFrag f = MedlineSearchTest.results(MedlineEnv.next(a, MedlineResultsActivity.class));
		assertEquals("J Resp Care", ((TextView) MedlineSearchTest.row(f, 0).findViewById(R.id.search_results_header_tv)).getText().toString());
		// Skips the header at index 0; every other citation must come from JRC.
		for (Citation c : MedlineSearchTest.citations(f).subList(1, MedlineSearchTest.citations(f).size()))
			assertEquals("JRC", c.getJournalCode());
		// Opening the journal tells the server it was read, so its count drops to 0.
		assertEquals(0, profile().getJSONArray("feeds").getJSONObject(0).getInt("updatedcount")); // read now
	}

	@Test
	public void theJournalsRowStaysJournalsThroughAParcel() {
		ForuCategory journals = homeRow("JNL", ForuCategory.ForuCatType.foru_journals);
		UBActivity.openMedlineActivity(home, journals, null);
		Parcel p = Parcel.obtain();
		// Writing the intent to a parcel and reading it back shows whether the category's fields
		// survive the trip.
		shadowOf(home).getNextStartedActivity().writeToParcel(p, 0); // as the system hands the intent on
		// The position must be rewound to 0 before reading, or createFromParcel would start at the
		// end of the data.
		p.setDataPosition(0);
		Intent got = Intent.CREATOR.createFromParcel(p);
		// Without the app's class loader, the bundle cannot rebuild a ForuCategory from the
		// parcel.
		got.setExtrasClassLoader(ForuCategory.class.getClassLoader());
		ForuCategory fc = got.getParcelableExtra(UBActivity.IntentExtraField.category.name());
		assertEquals(ForuCategory.ForuCatType.foru_journals, fc.getForuType());
		assertEquals(journals.getName(), fc.getName());
	}

	@Test
	public void forYouFeedShowsTheIntroOnceAndTellsTheServer() throws Exception {
		UBActivity.initForu(null, home); // as the home screen does
		// initForu loads the profile in the background; the test waits until the journal feeds are
		// present.
		MedlineEnv.waitFor(() -> !ForuProfile.getInstance(home).getJournalFeeds().isEmpty());
		// The server has not yet recorded the intro as seen, so the screen should show it.
		assertEquals(0, profile().getInt("has-seen-foru-intro"));

		UBActivity.openMedlineActivity(home, homeRow("FRU", ForuCategory.ForuCatType.foru_feed), null);
		MedlResultsFrag f = MedlineSearchTest.results(MedlineEnv.next(home, MedlineResultsActivity.class));
		// More than 30 citations, so the feed is not limited to a single journal.
		assertTrue(MedlineSearchTest.citations(f).size() > 30);
		WebView intro = (WebView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		assertEquals(MedlineEnv.base() + "apis/foru-intro?ck=" + key, shadowOf(intro).getLastLoadedUrl());
		// The app reports the intro as seen on its own, and waitFor polls the profile until it
		// reads 1.
		MedlineEnv.waitFor(() -> profile().getInt("has-seen-foru-intro") == 1);
	}

	@Test
	public void savedSearchOpensItsFeedWithSearchLive() throws Exception {
		SearchData saved = new SearchData("keywords=asthma&st=M");
		saved.setTitle("asthma");
		// Saved as a favorite (true) with a title, so the profile can return a feed for it.
		MedlineDB.getDB(home).saveSavable(saved, true, null, false);
		UBActivity.initForu(null, home);
		MedlineEnv.waitFor(() -> !ForuProfile.getInstance(home).getSavedSearchFeeds().isEmpty());

		// as the favorites list opens a saved search that has a feed
		String feedUrl = ForuProfile.getInstance(home).getSavedSearchFeedUrl(home, saved);
		// A feed URL exists only for a saved search the profile knows, which the wait above
		// ensures.
		assertNotNull(feedUrl);
		UBActivity.openMedlineActivity(home, new MedlineCategory(home), saved, false, false, null, null, feedUrl);
		MedlResultsFrag f = MedlineSearchTest.results(MedlineEnv.next(home, MedlineResultsActivity.class));
		View header = MedlineSearchTest.row(f, 0);
		// The header shows the saved search's title and its result count.
		assertEquals("asthma (32)", ((TextView) header.findViewById(R.id.search_results_header_tv)).getText().toString());
		header.findViewById(R.id.search_live_b).performClick();
		SearchData live = MedlineEnv.next(f.getActivity(), MedlineResultsActivity.class).getIntent()
				.getParcelableExtra(UBActivity.IntentExtraField.search_data.name());
		// Search live opens an ordinary search with the saved parameters unchanged.
		assertEquals("keywords=asthma&st=M", live.getParamsString());
	}

	/**
	 * Creates and binds a view holder directly, so that any position can be read or clicked
	 * whether or not the RecyclerView has laid it out.
	 */
	private static View bind(RecyclerView rv, int position) {
		RecyclerView.Adapter ad = rv.getAdapter();
		RecyclerView.ViewHolder vh = ad.createViewHolder(rv, ad.getItemViewType(position));
		ad.bindViewHolder(vh, position);
		return vh.itemView;
	}
}
