/*
 * Checks MainActivity's home screen: the splash, then the category list, its order and badges, the
 * opening of a lone title, and the tablet column. Tests either use the full sample sync or build a
 * fixed state with CoreState.synced from TWO_TITLES and HOME_ROWS. Row 0 of the list is a banner
 * String and every later row is a Category, which is why position starts at 1 and name can cast.
 * click returns the intent a row started, so each assertion reads its own row's result.
 */
package com.quanetix.android.core;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.IndexActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.stubs.SampleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's splash and list, and the list's rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Title codes that CoreState.synced writes into cats.db.
	 */
	static final int[] TWO_TITLES = {101, 201};
	/**
	 * A literal SRT row whose extra names the two titles joined by ^, in the order the list is
	 * expected to show them, plus the stub's first MLC and FCD rows, given by type alone.
	 */
	static final String[] HOME_ROWS = {"SRT=Sample Pocket Guide^Cardiology Essentials", "MLC", "FCD"};

	@Test
	public void splashThenHomeListWhoseRowsOpenTheirScreens() throws Exception {
		CoreState.sampleSynced();
		MainActivity main = CoreState.launch().get();
		// At 500 ms the splash logo is still there; 3000 ms more brings up the list.
		CoreState.run(500);
		assertNotNull("splash", main.findViewById(R.id.splash_logo_iv));
		CoreState.run(3000);

		ListView lv = (ListView) main.findViewById(R.id.cats_lv);
		assertTrue(lv.getAdapter().getItem(0) instanceof String);	// banner row
		assertTrue(lv.getAdapter().getItem(1) instanceof FavoritesCategory);
		assertTrue(lv.getAdapter().getItem(lv.getCount() - 1) instanceof HistoryCategory);
		// Every sample title must appear after the banner; the title name is the assertion
		// message, so a failure names the missing title.
		for (SampleData.Title t : Device.data().titles)
			assertTrue(t.name, position(lv, t.name) > 0);

		Intent title = click(main, lv, position(lv, "Cardiology Essentials"));
		assertEquals(IndexActivity.class.getName(), title.getComponent().getClassName());
		// The tapped title reaches IndexActivity as a parcelable Category extra.
		assertEquals("Cardiology Essentials", ((Category) title.getParcelableExtra(UBActivity.IntentExtraField.category.name())).getName());

		Intent deck = click(main, lv, position(lv, "Flash Cards"));
		assertEquals(WebActivity.class.getName(), deck.getComponent().getClassName());
		assertTrue(deck.getParcelableExtra(UBActivity.IntentExtraField.category.name()) instanceof GraspCategory);

		// Row 1 is always favorites, so it is clicked by position, not by name.
		Intent favs = click(main, lv, 1);
		assertEquals(FavoritesActivity.class.getName(), favs.getComponent().getClassName());
	}

	@Test
	public void aCustomSplashLoadsItsWholeUrl() throws Exception {
		// The URL after the LN-3000- prefix holds hyphens of its own; the assertion checks that it
		// loads whole and is not cut at one of them.
		CoreState.synced(TWO_TITLES, "SPL=LN-3000-https://example.org/splash-page");
		MainActivity main = CoreState.launch().get();
		// The splash WebView is checked right after setup, as the first child of the content
		// frame, with no looper run.
		android.webkit.WebView wv = (android.webkit.WebView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.org/splash-page", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void listFollowsTheSortOrderAndATapClearsTheBadge() throws Exception {
		CoreState.synced(TWO_TITLES, HOME_ROWS);
		BadgePropsLoader badges = BadgePropsLoader.getProperties(CoreState.app());
		// The badge is saved before launch, so the list reads it when it is built.
		badges.setProperty("101", "3");
		badges.save(CoreState.app());
		MainActivity main = CoreState.launch().get();
		CoreState.run(3500);

		ListView lv = (ListView) main.findViewById(R.id.cats_lv);
		// Banner, favorites, the two SRT titles, the MLC and FCD rows and history give 7 rows.
		assertEquals(7, lv.getAdapter().getCount());
		assertTrue(lv.getAdapter().getItem(1) instanceof FavoritesCategory);
		assertEquals("Sample Pocket Guide", name(lv, 2));
		assertEquals("Cardiology Essentials", name(lv, 3));
		assertTrue(lv.getAdapter().getItem(4) instanceof MedlineCategory);
		assertTrue(lv.getAdapter().getItem(5) instanceof GraspCategory);
		assertTrue(lv.getAdapter().getItem(6) instanceof HistoryCategory);

		// Row 3 is Cardiology Essentials, code 101, the title that holds the badge.
		TextView badge = (TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		click(main, lv, 3);
		// The tap removes the badge property altogether instead of setting it to 0.
		assertNull(BadgePropsLoader.getProperties(CoreState.app()).getProperty("101"));
	}

	@Test
	public void oneTitleOpensDirectlyUnlessItIsTheDrugInteractionFinder() throws Exception {
		CoreState.synced(new int[]{101});
		MainActivity main = CoreState.launch().get();
		CoreState.run(3500);
		Intent next = shadowOf(main).getNextStartedActivity();
		// With a single title, home starts IndexActivity by itself, with no tap.
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());

		CoreState.synced(new int[]{602});
		main = CoreState.launch().get();
		CoreState.run(3500);
		// The lone title 602 starts nothing; it stays in the list at row 2, after the banner and
		// favorites.
		assertNull(shadowOf(main).getNextStartedActivity());
		ListView lv = (ListView) main.findViewById(R.id.cats_lv);
		assertTrue(lv.getAdapter().getItem(2) instanceof DrugInteractionsCategory);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void tabletShowsTheTitleColumnWithoutSavablesRows() throws Exception {
		CoreState.synced(TWO_TITLES, HOME_ROWS);
		MainActivity main = CoreState.launch().get();
		CoreState.run(3500);
		assertTrue(UBActivity.getTabMode());
		LinearLayout column = (LinearLayout) main.findViewById(R.id.main_ll);
		// Four rows, the first SRT title first and Flash Cards last; favorites and history are not
		// among them but sit in their own container.
		assertEquals(4, column.getChildCount());
		assertEquals("Sample Pocket Guide", ((TextView) column.getChildAt(0).findViewById(R.id.tv)).getText().toString());
		assertEquals("Flash Cards", ((TextView) column.getChildAt(3).findViewById(R.id.tv)).getText().toString());
		assertNotNull(main.findViewById(R.id.favs_and_history_container_rl));

		View deckRow = column.getChildAt(3);
		// The column is a LinearLayout, not a list, so the tap is sent as a down and an up touch
		// event at (1, 1) with the same timestamp.
		long t = android.os.SystemClock.uptimeMillis();
		deckRow.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		deckRow.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		Intent deck = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), deck.getComponent().getClassName());
		assertTrue(deck.getParcelableExtra(UBActivity.IntentExtraField.category.name()) instanceof GraspCategory);
	}

	/**
	 * Returns the first row from 1 with that name, or -1; starting at 1 skips the banner that name
	 * could not cast.
	 */
	static int position(ListView lv, String name) {
		for (int pos = 1; pos < lv.getCount(); pos++)
			if (name.equals(name(lv, pos)))
				return pos;
		return -1;
	}

	static String name(ListView lv, int pos) {
		return ((Category) lv.getAdapter().getItem(pos)).getName();
	}

	/**
	 * Returns null when the click started no activity within 100 ms of app time.
	 */
	static Intent click(MainActivity main, ListView lv, int pos) throws Exception {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		CoreState.run(100);
		return shadowOf(main).getNextStartedActivity();
	}
}
