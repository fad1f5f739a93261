/*
 * Checks DIFSelectedDB's duplicate rule: selected drugs that share a generic ingredient are
 * grouped, and a group needs at least two drugs. Drugs are added by name through DIFDB and removed
 * through DIFSelectedDB. describe() sorts the result so the comparisons don't depend on order. A
 * second test adds two names differing only in case and expects one selected item.
 */
package com.quanetix.android.dif;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TreeSet;

/** The duplicate-drug rule: selected drugs that share an ingredient, blank ingredients never. */
@RunWith(RobolectricTestRunner.class)
public class DuplicateDrugsTest {
	/**
	 * Set again before each test by setUp.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Runs before each test, ahead of the DIFDB and DIFSelectedDB calls.
		DifFixture.install(ctx);
	}

	/**
	 * Both the groups and each group's drugs go through a TreeSet. A group for ibuprofen held by
	 * Motrin and Advil prints as "ibuprofen[Advil, Motrin]", and groups print in generic-name
	 * order.
	 */
	private static String describe(ArrayList<DuplicateDrugsItem> dupes) {
		TreeSet<String> out = new TreeSet<String>();
		for (DuplicateDrugsItem d : dupes)
			out.add(d.getGenericName() + new TreeSet<String>(d.getDrugs()));
		return out.toString();
	}

	@Test
	public void sharedIngredientsAreDuplicates() {
		DIFDB difDB = DIFDB.getInstance(ctx);
		DIFSelectedDB sel = DIFSelectedDB.getInstance(ctx);
		for (String name : new String[] {"Excedrin", "Tylenol", "Vicoprofen"})
			difDB.addToSelectedDrugsByName(new Drug(0, name, ""));
		// Excedrin's caffeine has no dupe key; aspirin is only in Excedrin
		assertEquals("[acetaminophen[Excedrin, Tylenol]]", describe(sel.getDuplicates(null)));

		difDB.addToSelectedDrugsByName(new Drug(0, "Advil", ""));
		difDB.addToSelectedDrugsByName(new Drug(0, "Motrin", ""));
		// Advil and Motrin add an ibuprofen group that also picks up Vicoprofen, while the
		// acetaminophen group stays as it was.
		assertEquals("[acetaminophen[Excedrin, Tylenol], ibuprofen[Advil, Motrin, Vicoprofen]]", describe(sel.getDuplicates(null)));
		// the duplicates list shows the drugs holding the ingredient
		assertEquals(3, sel.getSelectedDrugsById(3).size());

		// With Tylenol gone, acetaminophen is left in Excedrin alone, so that group drops out.
		// Ibuprofen keeps two drugs.
		sel.removeDrug(new Drug(0, "Tylenol", ""));
		sel.removeDrug(new Drug(0, "Motrin", ""));
		assertEquals("[ibuprofen[Advil, Vicoprofen]]", describe(sel.getDuplicates(null)));
		// Three drugs stay selected: Excedrin, Vicoprofen and Advil.
		assertEquals(3, sel.size());
	}

	@Test
	public void namesThatDifferOnlyInCaseAreOneDrug() {
		DIFSelectedDB sel = DIFSelectedDB.getInstance(ctx);
		// The two ids differ, yet the names count as one drug.
		sel.addDrug(new Drug(6, "Tylenol", ""));
		sel.addDrug(new Drug(7, "TYLENOL", ""));
		assertEquals(1, sel.getSelectedDrugItems(ctx, false).size());
	}
}
