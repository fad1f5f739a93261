/*
 * Drives DIFActivity on title 602, built with the intent MainActivity sends for its category row,
 * after DifFixture.install in setUp. start() preselects drugs by name through DIFDB before the
 * activity exists. The view helpers walk the tree depth first, and tapDrug/rowView force a layout
 * so a row can be clicked. interactionsList reaches into the interactions pager's fragment, and
 * rows() flattens its adapter into strings so a whole list is compared in one assertEquals.
 * Interaction lists fill after the click, so tests poll with idleUntil until the wanted rows
 * appear.
 */
package com.quanetix.android.dif;

import static com.quanetix.android.dif.DifFixture.idle;
import static com.quanetix.android.dif.DifFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.IndexRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * On the sample interaction title 602, from DIFActivity as the home screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DifJobsTest {
	/**
	 * Set again before each test by setUp.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Runs before each test, ahead of any DIFDB or DIFSelectedDB call made in the test.
		DifFixture.install(ctx);
	}

	/**
	 * The names are added to the selection before the activity is built, so its setup already
	 * shows them. Each Drug is looked up by name, with id 0 and an empty third field. With no
	 * arguments the finder starts with nothing selected.
	 */
	private DIFActivity start(String... selected) {
		for (String name : selected)
			DIFDB.getInstance(ctx).addToSelectedDrugsByName(new Drug(0, name, ""));
		// as the home screen's category row starts it (MainActivity)
		Intent i = new Intent(ctx, DIFActivity.class);
		// The category object for 602 travels under the category extra's enum name, as the home
		// row passes it.
		i.putExtra(UBActivity.IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(ctx).getCategory(ctx, 602));
		// setup() creates, starts and resumes the activity, and visible() also shows its window
		// before the test touches views.
		DIFActivity a = Robolectric.buildActivity(DIFActivity.class, i).setup().visible().get();
		idle();
		return a;
	}

	/**
	 * The first DIFView under the content root, found with find().
	 */
	private static DIFView difView(Activity a) {
		return (DIFView) find(a.findViewById(android.R.id.content), DIFView.class);
	}

	/**
	 * Pre-order depth-first search that can match the root itself. It returns the first instance
	 * of cls, or null when none exists in the subtree.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Matches only the whole text exactly, so "1 interaction found" does not match "11
	 * interactions found". It returns the first match in depth-first order, or null.
	 */
	private static TextView textView(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView f = textView(((ViewGroup) root).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps the row of the drug (scrolled into view) in a drug list. */
	private static View tapDrug(ListView lv, String name) {
		// Every adapter item is cast to Drug, so this works only on drug lists. If a name appears
		// twice, the last index wins.
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Drug) lv.getAdapter().getItem(i)).getName().equals(name))
				pos = i;
		assertTrue("no row " + name, pos >= 0);
		View row = rowView(lv, pos);
		lv.performItemClick(row, pos, pos);
		idle();
		// The row view is returned so callers can click the icons inside it.
		return row;
	}

	/** The view of a list row, scrolled into view. */
	static View rowView(ListView lv, int pos) {
		// setSelection scrolls pos toward the top, and the fixed 480x800 measure and layout make
		// the ListView create child views without a real screen.
		lv.setSelection(pos);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Children are indexed from the first visible row. With pos 11 and first visible 4, the
		// row is child 7. ViewGroup.getChildAt gives null if that index is still out of range.
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private static ListView interactionsList(DIFActivity a, int tab) {
		// Tab 0 is the by-significance page and tab 1 the by-name page. A fragment's view is null
		// until it is created, so callers poll on the null.
		View page = difView(a).getInteractionsView().intFragmentPagerAdapter.getItem(tab).getView();
		return page == null ? null : (ListView) page.findViewById(R.id.interactions_lv);
	}

	/** The rows of an interactions list: headers as "[text]", rows as "a + b" (generics). */
	private static List<String> rows(ListView lv) {
		// Example: a severity-"N" item shows only drug A's name ("Lopressor"). Other drug items
		// become "simvastatin + clarithromycin", and a NAME_DIF_ITEM shows only drug B's generic
		// because drug A is its header.
		List<String> out = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			DrugInteractionItem it = (DrugInteractionItem) ad.getItem(i);
			switch (it.getType()) {
			case SIG_HEADER_ITEM:
			case NAME_HEADER_ITEM:
				out.add("[" + it.getSeverityText() + "]");
				break;
			case NAME_DIF_ITEM:
				out.add(it.getDrugbGeneric());
				break;
			default:
				out.add(it.getSeverity().equals("N") ? it.getDrugNameA() : it.getDrugaGeneric() + " + " + it.getDrugbGeneric());
			}
		}
		return out;
	}

	private static ListView waitForList(final DIFActivity a, final int tab) throws Exception {
		// Each check looks the list up again, because the page's view and adapter may change
		// between idles.
		idleUntil(() -> interactionsList(a, tab) != null && interactionsList(a, tab).getAdapter() != null
				&& interactionsList(a, tab).getAdapter().getCount() > 0);
		return interactionsList(a, tab);
	}

	private static void showInteractions(DIFActivity a) {
		// The banner is found by the exact text bannerText computes from DIFDB. When
		// getNumInteractions is negative it searches for empty text instead, and if nothing
		// matches, performClick fails on null.
		View banner = textView(a.findViewById(android.R.id.content), a.getNumInteractions() >= 0 ? bannerText(a) : "");
		banner.performClick();
		idle();
	}

	private static String bannerText(DIFActivity a) {
		// Chooses the singular resource when n is 1: 1 gives "1 interaction found", 4 gives "4
		// interactions found".
		int n = DIFDB.getInstance(a).countInteractions(a);
		return n + " " + a.getString(n == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found);
	}

	@Test
	public void selectDrugsWithSearchAndKeepTheSelection() throws Exception {
		DIFActivity a = start();
		ListView all = (ListView) a.findViewById(R.id.all_drugs_lv);
		assertEquals(12, all.getAdapter().getCount());
		((EditText) a.findViewById(R.id.drug_search_bar_et)).setText("zo");
		idle();
		// "zo" leaves 2 of the 12 drugs, Zocor among them.
		assertEquals(2, all.getAdapter().getCount());
		tapDrug(all, "Zocor");
		// the search is cleared and the whole list is back
		assertEquals("", ((EditText) a.findViewById(R.id.drug_search_bar_et)).getText().toString());
		// Tapping a drug clears the search, so the next tap finds Biaxin in the full list again.
		assertEquals(12, all.getAdapter().getCount());
		tapDrug(all, "Biaxin");

		// The selection is read back from DIFSelectedDB, and the next checks see it in the
		// selected list, the tab label, the banner and a file under the data temp dir.
		DIFSelectedDB sel = DIFSelectedDB.getInstance(ctx);
		assertEquals(2, sel.size());
		ListView selected = (ListView) a.findViewById(R.id.selected_drugs_lv);
		assertEquals(2, selected.getAdapter().getCount());
		TabLayout tabs = (TabLayout) find(difView(a), TabLayout.class);
		assertEquals("Selected drugs (2)", tabs.getTabAt(1).getText().toString());
		assertTrue(textView(a.findViewById(android.R.id.content), "1 interaction found") != null);
		assertTrue(new File(UBActivity.getDataTempDir(ctx), "selected_drugs.db").exists());

		// a second tap deselects; the selected list's check icon removes
		tapDrug(all, "Zocor");
		assertEquals(1, sel.size());
		// The row is selected first so its selected_iv icon exists to click.
		View row = tapDrug(selected, "Biaxin");
		row.findViewById(R.id.selected_iv).performClick();
		idle();
		assertEquals(0, sel.size());
		assertEquals("Selected drugs (0)", tabs.getTabAt(1).getText().toString());
	}

	@Test
	public void interactionsBySignificanceAndByName() throws Exception {
		// These five drugs give four interacting pairs.
		DIFActivity a = start("Zocor", "Biaxin", "Coumadin", "Aspirin", "Advil");
		assertTrue(textView(a.findViewById(android.R.id.content), "4 interactions found") != null);
		showInteractions(a);
		// Clicking the banner flips DIFView to its interactions child.
		assertEquals(DIFView.INTERACTIONS_VIEW_DISPLAY, difView(a).getDisplayedChild());
		ListView sig = waitForList(a, 0);
		// Pairs are grouped under severity headers, from Contraindicated down to Moderate.
		assertEquals("[Contraindicated], simvastatin + clarithromycin, [Major], warfarin + aspirin, warfarin + ibuprofen, "
				+ "[Moderate], aspirin + ibuprofen", String.join(", ", rows(sig)));
		assertEquals(4, a.getNumInteractions());
		assertEquals("4 interactions found", ((TextView) a.findViewById(R.id.interactions_banner_tv)).getText().toString());

		// by name: each drug heads the drugs it interacts with, a pair under both
		ListView byName = waitForList(a, 1);
		// Each drug heads its partners, so each of the four pairs appears twice, once under each
		// drug.
		assertEquals("[aspirin (Salicylates)], ibuprofen, warfarin, [clarithromycin (Macrolides)], simvastatin, "
				+ "[ibuprofen (NSAIDs)], aspirin, warfarin, [simvastatin (Statins)], clarithromycin, "
				+ "[warfarin (Anticoagulants)], aspirin, ibuprofen", String.join(", ", rows(byName)));
	}

	@Test
	public void oneDrugsInteractionsFromItsRowIcon() throws Exception {
		// Only Tylenol is selected beside Coumadin, yet the cat_iv view lists warfarin's other
		// interactions too.
		DIFActivity a = start("Coumadin", "Tylenol");
		ListView selected = (ListView) a.findViewById(R.id.selected_drugs_lv);
		View row = tapDrug(selected, "Coumadin");
		row.findViewById(R.id.cat_iv).performClick();
		// The wait targets "warfarin + aspirin", a row that only the single-drug list can hold,
		// since Aspirin is not selected.
		idleUntil(() -> interactionsList(a, 0) != null && interactionsList(a, 0).getAdapter() != null
				&& rows(interactionsList(a, 0)).contains("warfarin + aspirin"));
		assertEquals(DIFView.INTERACTIONS_VIEW_DISPLAY, difView(a).getDisplayedChild());
		assertEquals("[Major], warfarin + aspirin, warfarin + ibuprofen, [Minor], warfarin + acetaminophen",
				String.join(", ", rows(interactionsList(a, 0))));
		View page = difView(a).getInteractionsView().intFragmentPagerAdapter.getItem(0).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.warning_banner_ll).getVisibility());
		// The count follows the single-drug list, 3 rows, not the single selected pair.
		assertEquals("3 interactions found", ((TextView) a.findViewById(R.id.interactions_banner_tv)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void oneDrugsInteractionsByNameLeaveOutTheOtherDrugs() throws Exception {
		// Landscape tablet size, so the lists and results share the screen.
		DIFActivity a = start("Zocor", "Biaxin", "Lopressor");
		tapDrug((ListView) a.findViewById(R.id.selected_drugs_lv), "Zocor").findViewById(R.id.cat_iv).performClick();
		idleUntil(() -> interactionsList(a, 1) != null && interactionsList(a, 1).getAdapter() != null
				&& rows(interactionsList(a, 1)).indexOf("[simvastatin (Statins)]") == 0);
		// Only Zocor's own header is listed; Biaxin's and Lopressor's are left out.
		assertEquals("[simvastatin (Statins)], clarithromycin", String.join(", ", rows(interactionsList(a, 1))));
	}

	@Test
	public void effectsAndDuplicatesFromTheBanner() throws Exception {
		DIFActivity a = start("Coumadin", "Zoloft", "Advil", "Motrin");
		showInteractions(a);
		waitForList(a, 0);
		View effectsBanner = a.findViewById(R.id.effects_banner_ll);
		assertEquals(View.VISIBLE, effectsBanner.getVisibility());
		// Advil and Motrin both contain ibuprofen, which makes the one duplicate.
		assertEquals("1 additive effect / 1 duplicate found",
				((TextView) a.findViewById(R.id.effects_banner_tv)).getText().toString());
		// Clicking the effects banner flips DIFView to its effects child.
		effectsBanner.performClick();
		idle();
		DIFView dv = difView(a);
		assertEquals(DIFView.EFFECTS_VIEW_DISPLAY, dv.getDisplayedChild());
		assertEquals(1, dv.getEffectsView().getEffectsSize());
		assertEquals(1, dv.getEffectsView().getDuplicateSize());
		View effects = dv.getEffectsView();
		assertTrue(textView(effects, "Together these drugs raise the risk of bleeding.") != null);
		assertTrue(textView(effects, "All contain ibuprofen") != null);

		// back steps out of each view
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(DIFView.INTERACTIONS_VIEW_DISPLAY, dv.getDisplayedChild());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(DIFView.DRUGS_VIEW_DISPLAY, dv.getDisplayedChild());
		// Each back press moves one view back and is used up, so the activity stays open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void rowsOpenTheirMonographAndHeadersTheKey() throws Exception {
		DIFActivity a = start("Zocor", "Biaxin");
		showInteractions(a);
		ListView sig = waitForList(a, 0);
		// Row 1 is the first pair under the Contraindicated header and opens record 60231. Header
		// row 0 opens record 60221.
		sig.performItemClick(null, 1, 1);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(60231, ((IndexRecord) opened.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());
		sig.performItemClick(null, 0, 0);
		opened = shadowOf(a).getNextStartedActivity();
		assertEquals(60221, ((IndexRecord) opened.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());

		// a name header opens nothing
		ListView byName = waitForList(a, 1);
		byName.performItemClick(null, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		// The row under the first name header opens the same record as the significance row.
		byName.performItemClick(null, 1, 1);
		opened = shadowOf(a).getNextStartedActivity();
		assertEquals(60231, ((IndexRecord) opened.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getId());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void tabletShowsAboutPageThenResultsWithNoInteractionRows() throws Exception {
		DIFActivity a = start();
		// The tablet qualifier turns on tab mode, and the results pane starts on the about
		// WebView.
		assertTrue(UBActivity.getTabMode());
		DIFResultsTablet drt = (DIFResultsTablet) find(a.findViewById(android.R.id.content), DIFResultsTablet.class);
		ShadowWebView about = shadowOf((android.webkit.WebView) drt.getCurrentView());
		assertTrue(about.getLastLoadDataWithBaseURL().data.contains("Select two or more drugs"));

		ListView all = (ListView) a.findViewById(R.id.all_drugs_lv);
		tapDrug(all, "Zocor");
		tapDrug(all, "Biaxin");
		tapDrug(all, "Lopressor");
		// The wait is for Lopressor's severity-"N" row, which only appears after all three taps
		// are handled.
		idleUntil(() -> interactionsList(a, 0) != null && interactionsList(a, 0).getAdapter() != null
				&& rows(interactionsList(a, 0)).contains("Lopressor"));
		// Results stay on child 0 of the results pane, the interactions page.
		assertEquals(0, drt.getDisplayedChild());
		assertEquals("[Contraindicated], simvastatin + clarithromycin, [No interactions found], Lopressor",
				String.join(", ", rows(interactionsList(a, 0))));

		// one drug's interactions beside the lists
		View row = tapDrug((ListView) a.findViewById(R.id.selected_drugs_lv), "Lopressor");
		row.findViewById(R.id.cat_iv).performClick();
		// Lopressor has no interactions, so its own list is empty. The warning banner still shows,
		// and the count reads 0.
		idleUntil(() -> rows(interactionsList(a, 0)).isEmpty());
		View page = difView(a).getInteractionsView().intFragmentPagerAdapter.getItem(0).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.warning_banner_ll).getVisibility());
		assertEquals("0 interactions found", ((TextView) a.findViewById(R.id.interactions_banner_tv)).getText().toString());

		// back from the effects page beside the lists returns to the interactions
		drt.setDisplayedChild(1);
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(0, drt.getDisplayedChild());
		assertFalse(a.isFinishing());
	}
}
