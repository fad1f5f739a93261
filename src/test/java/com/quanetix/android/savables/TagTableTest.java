/*
 * Checks FavoritesDB's tag rules on two saved items, a record and a citation, each given as a
 * three-string key whose first field is the content type and last the item id. The single test
 * runs its steps in order, so each assertion depends on what the earlier calls left in the table.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TagTable's rules, through FavoritesDB as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TagTableTest {
	/**
	 * getRecsForTag returns the last field of these keys, so record "5" and citation "123".
	 */
	private static final String[] REC = {"FTD", "101", "5"};
	private static final String[] CIT = {"MLU", "364", "123"};

	private static ArrayList<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Test
	public void tagsAreSharedMatchedOnceAndDroppedWhenUnused() {
		Context c = RuntimeEnvironment.getApplication();
		FavoritesDB db = new FavoritesDB(c);
		// An empty tag list adds nothing and returns false.
		assertFalse("an empty tag list tags nothing", db.addTagsToDB(REC, list()));
		assertTrue(db.addTagsToDB(REC, list("cardio", "Acute")));
		assertTrue("adding a tag again neither fails nor duplicates", db.addTagsToDB(REC, list("cardio")));
		db.addTagsToDB(CIT, list("cardio", "reading"));

		// Tag names are kept once each and sorted ignoring case, so "Acute" comes before "cardio".
		assertEquals("one row per name, sorted ignoring case", list("Acute", "cardio", "reading"), db.getAllTags());
		assertEquals(list("5"), db.getRecsForTag("cardio", list("FTD")));
		// Only MLU matches the citation; MLS and MLC match nothing here.
		assertEquals("only the asked content types", list("123"), db.getRecsForTag("cardio", list("MLU", "MLS", "MLC")));
		ArrayList<String> names = new ArrayList<String>();
		// One flag per tag in getAllTags order: REC has "Acute" and "cardio" but not "reading".
		assertEquals(Arrays.asList(true, true, false), db.getTagsForSavable(REC, names));
		assertTrue(db.getIsTagged(REC));

		db.removeRecFromSpecificTags(CIT, list("reading"));
		assertEquals("a tag no item uses is dropped", list("Acute", "cardio"), db.getAllTags());
		db.removeRecFromAllTags(REC);
		assertFalse(db.getIsTagged(REC));
		assertEquals("still used by the citation", list("cardio"), db.getAllTags());
		assertTrue(db.getRecsForTag("Acute", list("FTD")).isEmpty());
	}
}
