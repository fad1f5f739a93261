/*
 * Reads the drug-interaction title's SQLite file to list and search drugs, select drugs by name,
 * and build the interaction, effect and no-result lists the finder shows. One shared instance
 * keeps only an application context. Each public query opens the file through openDB, which
 * locates it by category code in SQLiteDB, and closes it before returning, so no connection
 * outlives a call. SQL errors are logged and turn into an empty or partly built result rather than
 * an exception. The static banner helpers combine DIFSelectedDB's selection with these queries and
 * post the counts in a handler message's data Bundle.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only access to the drug interaction title (the SQL-style file of category 602). Its tables:
 * drugs(drugid, name, generic_name, generic_name_dupe, class_name), one row per brand name and
 * ingredient, drugid being the ingredient; interactions(druga, drugb, code, severity) between
 * ingredients, code being the monograph record; severity(code, text); and effects(effectid,
 * drugid, single_effect, effect). Every call opens the file and closes it before returning.
 */
public class DIFDB {

	private final static String TAG = "DIFDB";

	public static enum Tables {drugs, interactions, severity, effects}
	/**
	 * getDrugColumn splices these constants into SQL through name(), so each one must match a
	 * column of the drugs table exactly.
	 */
	public static enum Columns {name, drugid, generic_name, generic_name_dupe, class_name}

	/** The "N" rows of the selected drugs that have no result; rebuilt in tab mode. */
	public static ArrayList<DrugInteractionItem> noInteractions = new ArrayList<DrugInteractionItem>();

	private static DIFDB instance = null;
	/**
	 * Replaced by the latest caller's application context on every getInstance.
	 */
	private Context context;

	private DIFDB(Context context) {
		// Keeping the application context rather than the caller means the singleton does not hold
		// an activity.
		this.context = context.getApplicationContext();
	}

	public synchronized static DIFDB getInstance(Context context) {
		if (instance == null) {
			instance = new DIFDB(context);
		}
		// Reassigned even when the instance already exists.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Finds the title's file record by category code under the base data dir and creator id; null
	 * comes back when there is no record or the open fails, and callers then return their empty
	 * result.
	 */
	private SQLiteDatabase openDB() {
		String baseDataDir = context.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(context);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(DrugInteractionsCategory.CATCODE, baseDataDir, crId);
		if (srec == null) {
			return null;
		}
		try {
			String path = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
			// Read-only, since this class never writes; NO_LOCALIZED_COLLATORS tells SQLite not to
			// set up the locale collator when opening.
			return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		} catch (SQLException e) {
			Log.e(TAG, "openDB() " + e.getMessage());
			return null;
		}
	}

	/**
	 * n comma-separated bind markers for an IN list: n = 3 gives "?,?,?", and n = 0 gives an empty
	 * string.
	 */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	private ArrayList<Drug> queryDrugs(String selection, String[] args) {
		ArrayList<Drug> drugs = new ArrayList<Drug>();
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return drugs;
		Cursor c = null;
		try {
			// Grouping by name gives one Drug per brand even when the brand has several ingredient
			// rows; the Drug's id is the smallest drugid, and SQLite takes the bare generic_name
			// from the row holding that MIN.
			c = sqlDB.rawQuery("SELECT MIN(drugid), name, generic_name FROM drugs" + (selection == null ? "" : " WHERE " + selection)
					+ " GROUP BY name ORDER BY name COLLATE NOCASE ASC", args);
			while (c.moveToNext()) {
				drugs.add(new Drug(c.getInt(0), c.getString(1), c.getString(2)));
			}
		} catch (SQLException e) {
			Log.e(TAG, "queryDrugs() " + e.getMessage());
		} finally {
			if (c != null) c.close();
			// Closed in finally, so the file is released even when the query throws.
			sqlDB.close();
		}
		return drugs;
	}

	/**
	 * One Drug per brand name, sorted by name.
	 */
	public ArrayList<Drug> getAllDrugs(Activity activity) {
		return queryDrugs(null, null);
	}

	/**
	 * Drugs whose name or generic name starts with the text, ignoring case.
	 */
	public ArrayList<Drug> searchDrugs(String text) {
		// Trimming and a trailing % make a prefix match; SQLite's LIKE ignores case for ASCII
		// letters, so "asp" matches "Aspirin".
		String like = text.trim() + "%";
		return queryDrugs("name LIKE ? OR generic_name LIKE ?", new String[] {like, like});
	}

	public ArrayList<Drug> clearSearch() {
		// Ending a search returns the full list of brands.
		return getAllDrugs(null);
	}

	/**
	 * Selects every row of the drug's name, one per ingredient.
	 */
	public void addToSelectedDrugsByName(Drug drug) {
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(context);
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return;
		ArrayList<Drug> rows = new ArrayList<Drug>();
		Cursor c = null;
		try {
			// An exact name match, giving one row per ingredient of that brand.
			c = sqlDB.rawQuery("SELECT drugid, name, generic_name FROM drugs WHERE name=?", new String[] {drug.getName()});
			while (c.moveToNext()) {
				rows.add(new Drug(c.getInt(0), c.getString(1), c.getString(2)));
			}
		} catch (SQLException e) {
			Log.e(TAG, "addToSelectedDrugsByName() " + e.getMessage());
		} finally {
			if (c != null) c.close();
			sqlDB.close();
		}
		// The rows go to DIFSelectedDB only after this file is closed, each as its own Drug with
		// its own ingredient id.
		for (Drug row : rows) {
			selectedDB.addDrug(row);
		}
	}

	private String getDrugColumn(Drug drug, Columns column) {
		String value = null;
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB != null) {
			Cursor c = null;
			try {
				// The row must match both the ingredient id and the brand name; only the column
				// name is spliced, and both values are bound.
				c = sqlDB.rawQuery("SELECT " + column.name() + " FROM drugs WHERE drugid=? AND name=?",
						new String[] {drug.getId() + "", drug.getName()});
				if (c.moveToFirst()) value = c.getString(0);
			} catch (SQLException e) {
				Log.e(TAG, "getDrugColumn() " + e.getMessage());
			} finally {
				if (c != null) c.close();
				sqlDB.close();
			}
		}
		// An empty string stands for no file, no row, an error or a null value.
		return value == null ? "" : value;
	}

	public String getGenericName(Drug drug) {
		return getDrugColumn(drug, Columns.generic_name);
	}

	public String getGenericNameDupe(Drug drug) {
		return getDrugColumn(drug, Columns.generic_name_dupe);
	}

	public String getClassName(Drug drug) {
		return getDrugColumn(drug, Columns.class_name);
	}

	/**
	 * Falls back to the code it was given when there is no file, no row or an SQL error.
	 */
	public String getSeverityText(String sev) {
		String text = sev;
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB != null) {
			Cursor c = null;
			try {
				c = sqlDB.rawQuery("SELECT text FROM severity WHERE code=?", new String[] {sev});
				if (c.moveToFirst()) text = c.getString(0);
			} catch (SQLException e) {
				Log.e(TAG, "getSeverityText() " + e.getMessage());
			} finally {
				if (c != null) c.close();
				sqlDB.close();
			}
		}
		return text;
	}

	/**
	 * The ingredient ids of every row with the drug's name.
	 */
	public ArrayList<String> getAllDrugCodesByName(Drug drug) {
		ArrayList<String> ids = new ArrayList<String>();
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return ids;
		Cursor c = null;
		try {
			// Ids come back as strings so callers can pass them straight as bind arguments.
			c = sqlDB.rawQuery("SELECT drugid FROM drugs WHERE name=?", new String[] {drug.getName()});
			while (c.moveToNext()) ids.add("" + c.getInt(0));
		} catch (SQLException e) {
			Log.e(TAG, "getAllDrugCodesByName() " + e.getMessage());
		} finally {
			if (c != null) c.close();
			sqlDB.close();
		}
		return ids;
	}

	/** Generic name and class of each ingredient id, from its first row. */
	private HashMap<Integer, String[]> getIngredients(SQLiteDatabase sqlDB, ArrayList<Integer> ids) {
		// Uses the caller's open database and leaves closing it to the caller; each id in ids ends
		// with an entry, so the callers' index reads never meet a missing array.
		HashMap<Integer, String[]> result = new HashMap<Integer, String[]>();
		for (Integer id : ids) {
			// Ids repeat, since each interaction row adds both of its sides, so each id is queried
			// once.
			if (result.containsKey(id)) continue;
			Cursor c = sqlDB.rawQuery("SELECT generic_name, class_name FROM drugs WHERE drugid=? LIMIT 1", new String[] {id + ""});
			if (c.moveToFirst()) {
				result.put(id, new String[] {c.getString(0), c.getString(1)});
			} else {
				// An id with no drugs row maps to two empty strings.
				result.put(id, new String[] {"", ""});
			}
			c.close();
		}
		return result;
	}

	/** Rows of interactions(druga, drugb, code, severity) matching the where clause. */
	private ArrayList<Object[]> queryInteractions(SQLiteDatabase sqlDB, String where, String[] args) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// The where clause is spliced as given and its markers are bound from args; each row
		// becomes {Integer druga, Integer drugb, Integer code, String severity}, which callers
		// cast back.
		Cursor c = sqlDB.rawQuery("SELECT druga, drugb, code, severity FROM interactions WHERE " + where, args);
		while (c.moveToNext()) {
			rows.add(new Object[] {c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)});
		}
		c.close();
		return rows;
	}

	/**
	 * The elements of a, then those of b; callers pass the same list twice to fill both IN lists.
	 */
	private static String[] concat(ArrayList<String> a, ArrayList<String> b) {
		String[] r = new String[a.size() + b.size()];
		for (int i = 0; i < a.size(); i++) r[i] = a.get(i);
		for (int i = 0; i < b.size(); i++) r[a.size() + i] = b.get(i);
		return r;
	}

	/**
	 * The interactions among the selected ingredients, one item per interacting pair of
	 * ingredients of two selected drugs.
	 */
	public ArrayList<DrugInteractionItem> getInteractions(ArrayList<String> ids, HashMap<String, Drug> drugItems) {
		ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
		// Fewer than two ingredient ids cannot form a pair.
		if (ids == null || ids.size() < 2) return items;
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return items;
		try {
			String in = placeholders(ids.size());
			// Both sides must be selected ingredients and must differ.
			ArrayList<Object[]> rows = queryInteractions(sqlDB, "druga IN (" + in + ") AND drugb IN (" + in + ") AND druga != drugb",
					concat(ids, ids));
			ArrayList<Integer> ingredientIds = new ArrayList<Integer>();
			for (Object[] row : rows) {
				ingredientIds.add((Integer) row[0]);
				ingredientIds.add((Integer) row[1]);
			}
			HashMap<Integer, String[]> ingredients = getIngredients(sqlDB, ingredientIds);
			for (Object[] row : rows) {
				int a = (Integer) row[0], b = (Integer) row[1];
				// Each row is matched against every pair of selected drugs, one holding ingredient
				// a and the other b, so the item carries brand names: with drug X holding
				// ingredient 5 and drug Y holding 9, row (5, 9) yields an item named X and Y.
				for (Drug drugA : drugItems.values()) {
					if (!drugA.contains(a)) continue;
					for (Drug drugB : drugItems.values()) {
						// The identity check skips pairing a drug with itself when it holds both
						// ingredients.
						if (drugB == drugA || !drugB.contains(b)) continue;
						DrugInteractionItem dii = new DrugInteractionItem(a, b, drugA.getName(), drugB.getName(), (Integer) row[2], (String) row[3]);
						dii.setDrugaGeneric(ingredients.get(a)[0]);
						dii.setDrugbGeneric(ingredients.get(b)[0]);
						dii.setDrugAClass(ingredients.get(a)[1]);
						dii.setDrugBClass(ingredients.get(b)[1]);
						// rows show ingredients: brands sharing one show the pair once
						if (!items.contains(dii)) items.add(dii);
					}
				}
			}
		} catch (SQLException e) {
			// On an error the items built before it are returned.
			Log.e(TAG, "getInteractions() " + e.getMessage());
		} finally {
			sqlDB.close();
		}
		return items;
	}

	/**
	 * Every interaction of the given ingredients with any other ingredient, the drug on side A.
	 */
	public ArrayList<DrugInteractionItem> getInteractionsForSingleDrug(ArrayList<String> ids, String name) {
		ArrayList<DrugInteractionItem> items = new ArrayList<DrugInteractionItem>();
		// With no ingredient ids there is nothing to look up.
		if (ids == null || ids.size() == 0) return items;
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return items;
		try {
			String in = placeholders(ids.size());
			// Any row that touches one of the drug's ingredients, on either side.
			ArrayList<Object[]> rows = queryInteractions(sqlDB, "druga IN (" + in + ") OR drugb IN (" + in + ")", concat(ids, ids));
			ArrayList<Integer> ingredientIds = new ArrayList<Integer>();
			for (Object[] row : rows) {
				ingredientIds.add((Integer) row[0]);
				ingredientIds.add((Integer) row[1]);
			}
			HashMap<Integer, String[]> ingredients = getIngredients(sqlDB, ingredientIds);
			for (Object[] row : rows) {
				int a = (Integer) row[0], b = (Integer) row[1];
				// Side B is named by the other ingredient's generic name, not a brand.
				DrugInteractionItem dii = new DrugInteractionItem(a, b, name, ingredients.get(b)[0], (Integer) row[2], (String) row[3]);
				dii.setDrugaGeneric(ingredients.get(a)[0]);
				dii.setDrugbGeneric(ingredients.get(b)[0]);
				dii.setDrugAClass(ingredients.get(a)[1]);
				dii.setDrugBClass(ingredients.get(b)[1]);
				// When the drug's ingredient sits on side b, the sides are swapped and renamed so
				// the chosen drug reads as side A: with ids ["5"] and row (9, 5), "9" is not in
				// ids, so the item flips and B takes ingredient 9's generic name.
				if (!ids.contains("" + a)) {
					dii.flipDrugs();
					dii.setDrugNameA(name);
					dii.setDrugNameB(ingredients.get(a)[0]);
				}
				items.add(dii);
			}
		} catch (SQLException e) {
			Log.e(TAG, "getInteractionsForSingleDrug() " + e.getMessage());
		} finally {
			sqlDB.close();
		}
		return items;
	}

	/**
	 * Effects of the given ingredients, grouped by effect. Unless single, only the effects that
	 * two or more of the ingredients share (additive effects) are kept.
	 */
	public ArrayList<EffectItem> getAdditiveEffects(ArrayList<String> ids, boolean single) {
		ArrayList<EffectItem> effects = new ArrayList<EffectItem>();
		if (ids == null || ids.size() == 0) return effects;
		SQLiteDatabase sqlDB = openDB();
		if (sqlDB == null) return effects;
		// The LinkedHashMap keeps the effectid order of the query.
		LinkedHashMap<Integer, EffectItem> byEffect = new LinkedHashMap<Integer, EffectItem>();
		Cursor c = null;
		try {
			// The subquery gives the generic name from one drugs row of the effect row's
			// ingredient.
			c = sqlDB.rawQuery("SELECT e.effectid, e.drugid, e.single_effect, e.effect, "
					+ "(SELECT generic_name FROM drugs d WHERE d.drugid = e.drugid LIMIT 1) "
					+ "FROM effects e WHERE e.drugid IN (" + placeholders(ids.size()) + ") ORDER BY e.effectid",
					ids.toArray(new String[ids.size()]));
			while (c.moveToNext()) {
				int effectId = c.getInt(0);
				// The first row of an effect creates its item; later rows of the same effect add
				// their ingredient to it, so effect 12 listed for ingredients 5 and 9 becomes one
				// item holding both.
				EffectItem item = byEffect.get(effectId);
				if (item == null) {
					item = new EffectItem(effectId, c.getString(2), c.getString(3), c.getInt(1), c.getString(4));
					item.setIsSingleEffect(single);
					byEffect.put(effectId, item);
				} else {
					item.addDrug(c.getInt(1), c.getString(4));
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "getAdditiveEffects() " + e.getMessage());
		} finally {
			if (c != null) c.close();
			sqlDB.close();
		}
		// The filter runs after the file is closed; with single set every grouped effect is kept.
		for (EffectItem item : byEffect.values()) {
			if (single || item.size() > 1) effects.add(item);
		}
		return effects;
	}

	/**
	 * One "N" item for each selected drug that has no interaction, duplicate or effect.
	 */
	public static ArrayList<DrugInteractionItem> getNoInteractions(Activity activity, ArrayList<DrugInteractionItem> interactions,
			ArrayList<DuplicateDrugsItem> duplicates, ArrayList<EffectItem> effects) {
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
		// Loops over DIFSelectedDB's selected drugs; no file is opened here, since the lists come
		// in from the caller.
		for (Map.Entry<String, Drug> entry : selectedDB.getSelectedDrugItems(activity, false).entrySet()) {
			Drug drug = entry.getValue();
			boolean found = false;
			for (DrugInteractionItem dii : interactions) {
				// A drug counts as found when any of its ingredients is on either side of an
				// interaction.
				if (drug.contains(dii.getDrugA()) || drug.contains(dii.getDrugB())) found = true;
			}
			for (DuplicateDrugsItem ddi : duplicates) {
				// Duplicates are matched by the drug's name, not by ingredient.
				if (ddi.getDrugs().contains(drug.getName())) found = true;
			}
			for (EffectItem ei : effects) {
				// Effects are matched through each of the drug's ingredient ids.
				for (Integer id : drug.getDrugs().keySet()) {
					if (ei.contains(id)) found = true;
				}
			}
			if (!found) {
				// The placeholder item carries the drug's id on side A, 0 on side B, 0 as the code
				// and "N" as the severity.
				DrugInteractionItem dii = new DrugInteractionItem(drug.getId(), 0, drug.getName(), "", 0, "N");
				result.add(dii);
			}
		}
		return result;
	}

	/** Number of interactions among the selected drugs. */
	public int countInteractions(Context c) {
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(c);
		// Runs the full getInteractions query on the selection, so each count opens the file and
		// looks up every ingredient.
		return getInteractions(selectedDB.getSelectedDrugCodes(c), selectedDB.getSelectedDrugItems(c, false)).size();
	}

	private static Bundle effectsDupesBundle(DIFActivity activity, Drug drug) {
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
		DIFDB difDB = getInstance(activity);
		Bundle b = new Bundle();
		ArrayList<String> codes;
		boolean single;
		// A null drug means the whole selection, which counts as single only when exactly one drug
		// is selected; a given drug uses its own ingredients in single mode, so all of its effects
		// count.
		if (drug == null) {
			codes = selectedDB.getSelectedDrugCodes(activity);
			single = selectedDB.size() == 1;
		} else {
			codes = drug.getDrugIdsAsArrayList();
			single = true;
		}
		b.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), difDB.getAdditiveEffects(codes, single).size());
		// The drug, null or not, is passed on to DIFSelectedDB.getDuplicates.
		b.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), selectedDB.getDuplicates(drug).size());
		return b;
	}

	/**
	 * Sends the interaction, effect and duplicate counts of the selection to the handler.
	 */
	public static void getBannerData(Handler handler, DIFActivity activity) {
		// The interaction count is added to the same Bundle as the effect and duplicate counts.
		Bundle b = effectsDupesBundle(activity, null);
		b.putInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name(), getInstance(activity).countInteractions(activity));
		// All the queries have already run on the caller's thread; the message only carries the
		// results to the handler.
		Message msg = handler.obtainMessage();
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Sends the effect and duplicate counts of the selection, or of one drug, to the handler.
	 */
	public static void getEffectsDupesData(DIFActivity activity, Drug drug, Handler handler) {
		// The same Bundle as getBannerData without the interaction count, which spares the
		// interaction query.
		Message msg = handler.obtainMessage();
		msg.setData(effectsDupesBundle(activity, drug));
		handler.sendMessage(msg);
	}
}
