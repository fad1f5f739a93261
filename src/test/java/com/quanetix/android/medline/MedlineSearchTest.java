/*
 * Drives the MEDLINE search screens end to end under Robolectric. The home activity opens the
 * search form, text submitted from the form starts a results activity, and the results fragment is
 * read once its progress bar hides. The helpers chain in that order: openForm, then search, then
 * results, and each takes the activity that MedlineEnv reports as started by the one before.
 * Private fields of the results fragment are read by reflection, and Recent is checked through
 * MedlineDB. The last test checks SearchData on its own, with no screen.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineResultsActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search form, its results (count, paging, spelling, none, error) and Recent. */
@RunWith(RobolectricTestRunner.class)
public class MedlineSearchTest {

	private Activity home;

	@Before
	public void setUp() throws Exception {
		MedlineEnv.install(RuntimeEnvironment.getApplication(), true, false);
		// A bare Activity serves as home, and every screen below is started from it or from a
		// screen it started.
		home = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Home's MEDLINE row opens the search form; the form's search opens the results. */
	private MedlineActivity openForm() {
		UBActivity.openMedlineActivity(home, new MedlineCategory(home), null);
		return MedlineEnv.next(home, MedlineActivity.class);
	}

	/**
	 * Submitting goes through the IME search action on the text field, as the keyboard's search
	 * key would, so the form's own editor-action handling starts the results screen.
	 */
	private MedlResultsFrag search(MedlineActivity form, String text) throws Exception {
		EditText et = (EditText) form.findViewById(R.id.medl_search_et);
		et.setText(text);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return results(MedlineEnv.next(form, MedlineResultsActivity.class));
	}

	/**
	 * The results fragment is the first one the activity's fragment manager holds, and the wait
	 * ends when the progress view pbrl is GONE, which these tests treat as the search having come
	 * back.
	 */
	static MedlResultsFrag results(MedlineResultsActivity a) throws Exception {
		final MedlResultsFrag f = (MedlResultsFrag) a.getSupportFragmentManager().getFragments().get(0);
		MedlineEnv.waitFor(() -> f.getView().findViewById(R.id.pbrl).getVisibility() == View.GONE);
		return f;
	}

	static RecyclerView list(MedlResultsFrag f) {
		return (RecyclerView) f.getView().findViewById(R.id.rv);
	}

	/** The view of one row, made and bound by the list's adapter. */
	static View row(MedlResultsFrag f, int position) {
		RecyclerView rv = list(f);
		RecyclerView.Adapter a = rv.getAdapter();
		// Creating and binding a holder straight from the adapter, with no layout pass, reaches
		// rows beyond the screen. It also runs whatever the adapter does on bind, and the paging
		// test relies on that.
		RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(position));
		a.bindViewHolder(vh, position);
		return vh.itemView;
	}

	@Test
	public void classicSearchPagesByThirtyAndIsKeptInRecent() throws Exception {
		MedlResultsFrag f = search(openForm(), "asthma");
		RecyclerView rv = list(f);
		// header, 30 citations, "load more"
		assertEquals(32, rv.getAdapter().getItemCount());
		assertEquals("asthma (32)", ((TextView) row(f, 0).findViewById(R.id.search_results_header_tv)).getText().toString());
		// Index 1 holds the first citation because index 0 of the list behind the rows is the
		// header.
		assertEquals("3100013", ((Citation) citations(f).get(1)).getPMID());
		assertTrue(citations(f).get(31).isLoadMoreNode());

		row(f, 31); // showing the last row asks for the next page (start=30)
		// Page two starts at 30 and brings the last 2 of the 32 hits, and the load-more node goes
		// away, so the list ends up with the header plus 32 citations: 1 + 32 = 33 rows.
		MedlineEnv.waitFor(() -> list(f).getAdapter().getItemCount() == 33);
		assertTrue(!citations(f).get(32).isLoadMoreNode());

		ArrayList<MedlineDBSavable> recent = new ArrayList<>();
		MedlineDB.getDB(home).getSavables(recent, false, null, null);
		// Keys come out in sorted order, keywords before st, and the newest Recent entry is at
		// index 0.
		assertEquals("keywords=asthma&st=M", recent.get(0).getParamsString());
		assertEquals("asthma", recent.get(0).getDisplayString());
	}

	@Test
	public void theSameWordsWithALimitAreKeptInRecent() throws Exception {
		MedlineActivity form = openForm();
		search(form, "asthma");
		// Limit row 1 of the classic page opens a choice dialog, item 1 is picked, and the next
		// search from the same form carries that choice.
		limits(form, "classic").findViewHolderForAdapterPosition(1).itemView.performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		search(form, "asthma");
		ArrayList<MedlineDBSavable> recent = new ArrayList<>();
		MedlineDB.getDB(home).getSavables(recent, false, null, null);
		// language sorts between keywords and st, so the limit lands in the middle of the string.
		assertEquals("keywords=asthma&language=english&st=M", recent.get(0).getParamsString());
	}

	/**
	 * citations is a private field read by reflection, so renaming it in MedlResultsFrag breaks
	 * these tests at run time, not at compile time.
	 */
	@SuppressWarnings("unchecked")
	static ArrayList<Citation> citations(MedlResultsFrag f) throws Exception {
		java.lang.reflect.Field fl = MedlResultsFrag.class.getDeclaredField("citations");
		fl.setAccessible(true);
		return (ArrayList<Citation>) fl.get(f);
	}

	@Test
	public void misspelledSearchOffersTheSuggestionAsANewSearch() throws Exception {
		MedlineActivity form = openForm();
		MedlResultsFrag f = search(form, "astma");
		View header = row(f, 0);
		TextView spelling = (TextView) header.findViewById(R.id.spelling_suggestion_header_tv);
		assertEquals("Did you mean asthma", spelling.getText().toString());
		// The spelling suggestion sits in the header row and is shown together with the no-results
		// panel.
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.no_results_rl).getVisibility());

		// Tapping the suggestion starts a new results activity whose search_data extra carries the
		// same params, with the suggested word in place of the typed one.
		spelling.performClick();
		SearchData sd = MedlineEnv.next(f.getActivity(), MedlineResultsActivity.class).getIntent()
				.getParcelableExtra(UBActivity.IntentExtraField.search_data.name());
		assertEquals("keywords=asthma&st=M", sd.getParamsString());
	}

	/** Clinical: the chosen limit survives its row being bound again; the suggestion replaces the subject. */
	@Test
	public void clinicalSearchKeepsItsLimitsAndFixesTheSubject() throws Exception {
		MedlineActivity form = openForm();
		ViewPager vp = (ViewPager) form.findViewById(R.id.medl_search_forms_vp);
		((TabLayout) form.findViewById(R.id.medl_tl)).getTabAt(1).select();
		// Selecting tab 1 moves the ViewPager to the clinical page, and the wait lets that change
		// land before the page's limits list is looked up.
		MedlineEnv.waitFor(() -> vp.getCurrentItem() == 1);
		RecyclerView limits = limits(form, "clinical");
		// row 1: category; pick Diagnosis in its dialog
		limits.findViewHolderForAdapterPosition(1).itemView.performClick();
		ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(null, 1, 1);
		// Forcing every row to bind again shows that the chosen value comes from the limit's data,
		// not from a view the click changed.
		limits.getAdapter().notifyDataSetChanged();
		MedlineEnv.waitFor(() -> true);
		assertEquals("Diagnosis", ((TextView) limits.findViewHolderForAdapterPosition(1).itemView
				.findViewById(R.id.limit_value_tv)).getText().toString());

		MedlResultsFrag f = search(form, "astma");
		String url = urlOf(f);
		// Params are sorted by key, so category comes before st and subject ends the URL, and the
		// misspelling is sent as typed.
		assertTrue(url, url.contains("&category=Diagnosis&") && url.contains("&st=C&subject=astma"));
		// On a clinical search the suggestion replaces the subject value rather than keywords.
		row(f, 0).findViewById(R.id.spelling_suggestion_header_tv).performClick();
		SearchData fixed = MedlineEnv.next(f.getActivity(), MedlineResultsActivity.class).getIntent()
				.getParcelableExtra(UBActivity.IntentExtraField.search_data.name());
		assertEquals("asthma", fixed.getValue("subject"));
	}

	/** The limits list of the form's search page of this type ("classic" or "clinical"). */
	private static RecyclerView limits(MedlineActivity form, String searchType) {
		// Each search page is a MedlSearchFrag whose searchType argument names its type, and its
		// root view is the limits RecyclerView. When no page of that type is attached, null is
		// returned.
		for (android.support.v4.app.Fragment fr : form.getSupportFragmentManager().getFragments())
			if (fr instanceof MedlSearchFrag && searchType.equals(fr.getArguments().getString("searchType")))
				return (RecyclerView) fr.getView();
		return null;
	}

	/**
	 * url is private in MedlResultsFrag and is read by reflection, the same way as citations.
	 */
	static String urlOf(MedlResultsFrag f) throws Exception {
		java.lang.reflect.Field fl = MedlResultsFrag.class.getDeclaredField("url");
		fl.setAccessible(true);
		return (String) fl.get(f);
	}

	@Test
	public void aRefusedKeyShowsTheServersErrorAndNoResults() throws Exception {
		MedlineActivity form = openForm();
		// The key is changed in the loaded properties after the form opens and before the search,
		// so the search request is the one that carries it.
		PropsLoader.getProperties(home).setProperty(PropsLoader.Property.customer_key, "NOT-A-KEY");
		MedlResultsFrag f = search(form, "asthma");
		// One row and no header: the server's error message becomes the title of the only
		// citation.
		assertEquals(1, list(f).getAdapter().getItemCount());
		assertEquals("Your customer key is not valid.", citations(f).get(0).getTitle());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.no_results_rl).getVisibility());
	}

	@Test
	public void searchDataUrlSortsKeysDropsEmptyValuesAndEncodes() {
		// The empty key and the language key with an empty value are both dropped from the output.
		SearchData sd = new SearchData(new String[]{"st", "keywords", "", "pubtype", "language"},
				new String[]{"M", "heart attack", "", "Clinical+Trial", ""}, 0);
		// getURL writes the base, then modmapi?ck= with the key, then the params sorted and
		// URL-encoded, so the space becomes + and the literal + becomes %2B.
		assertEquals("Bmodmapi?ck=K&keywords=heart+attack&pubtype=Clinical%2BTrial&st=M", sd.getURL("B", "K"));
		// getParamsString gives the same sorted pairs without encoding; given an argument, that
		// text replaces the keywords value.
		assertEquals("keywords=heart attack&pubtype=Clinical+Trial&st=M", sd.getParamsString());
		assertEquals("keywords=asthma&pubtype=Clinical+Trial&st=M", sd.getParamsString("asthma"));
	}
}
