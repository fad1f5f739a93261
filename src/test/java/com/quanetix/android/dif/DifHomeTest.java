/*
 * Checks that the home screen's category list leads to the drug-interactions finder. The test
 * prepares the device and the selection, then builds MainActivity and idles past the splash. It
 * finds the row whose adapter item is a DrugInteractionsCategory and clicks it. It then builds
 * DIFActivity from the intent that click recorded, and checks the title and the full drug list.
 */
package com.quanetix.android.dif;

import static com.quanetix.android.dif.DifFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.testing.Device;

import org.junit.Test;

import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's drug-interactions row opens the finder on the synced title. */
@RunWith(RobolectricTestRunner.class)
public class DifHomeTest {

	@Test
	public void homeRowOpensTheFinder() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Both calls run before MainActivity is built, so its setup sees the state they leave.
		Device.synced(ctx);
		DifFixture.resetSelection(ctx);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// past the splash screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ListView cats = (ListView) home.findViewById(R.id.cats_lv);
		// -1 marks "not found". The loop keeps the last matching index, and the assertion below
		// fails if no item matched.
		int row = -1;
		for (int i = 0; i < cats.getAdapter().getCount(); i++)
			if (cats.getAdapter().getItem(i) instanceof DrugInteractionsCategory)
				row = i;
		assertTrue("no drug-interactions row", row >= 0);
		// rowView lays the list out so the row has a real child view to pass. Position and id are
		// both given as the row index.
		cats.performItemClick(DifJobsTest.rowView(cats, row), row, row);
		idle();
		// Robolectric only records the started intent, so the test builds DIFActivity itself from
		// that same intent to keep its extras.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(DIFActivity.class.getName(), opened.getComponent().getClassName());

		DIFActivity dif = Robolectric.buildActivity(DIFActivity.class, opened).setup().get();
		idle();
		assertEquals("Drug Interactions", dif.getSupportActionBar().getTitle().toString());
		// 12 is the size of the whole drug list before any search, the same count DifJobsTest
		// expects on its first screen.
		assertEquals(12, ((ListView) dif.findViewById(R.id.all_drugs_lv)).getAdapter().getCount());
	}
}
