/*
 * Keeps the user's chosen drugs in a small SQLite file under the app's temp data directory and
 * answers lookups over them. A drug can be stored as several rows, one for each generic it has.
 * Each data method opens the file through openOrCreateDB, which also creates the drugs table if
 * needed, runs its statements, then closes the cursor and the database, so no connection is held
 * between calls. Rows come in through addDrug, which gets the generic, duplicate-generic and class
 * values from DIFDB. The read methods turn rows back into Drug, DuplicateDrugsItem or
 * DrugInteractionItem objects, in some cases merging rows that share a name into one Drug through
 * its addDrug.
 */
package com.quanetix.android.dif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class DIFSelectedDB {

	private final static String TAG = "DIFSelectedDB";			// Component's TAG.
	private final static String TABLE_NAME = "drugs";
	
	/**
	 * Used to find the temp directory and to open or delete the file. With the no-argument
	 * constructor this stays null; openOrCreateDB then catches the exception and returns null, and
	 * methods that check for a null database return their empty defaults.
	 */
	private Context context;
	/**
	 * Shared object handed out by getInstance, built with the context of the first call.
	 */
	private static DIFSelectedDB instance = null;
	private final static String DBNAME = "selected_drugs.db";
	
	public DIFSelectedDB(Context myContext){
		this.context = myContext;
	}
	
	public DIFSelectedDB() {
		// Empty constructor
	}

	/**
	 * Retrieves an instance (or creates one if none exist) of a DIFSelectedDB.
	 */
	public synchronized static DIFSelectedDB getInstance(Context myContext) {
		// Only the first call stores its context; later calls get the same object whatever context
		// they pass.
		if (instance == null) {
			instance = new DIFSelectedDB(myContext);
		} // end if
		return instance;
	} // end getInstance()
	
	/**
	 * Simply returns the filename of the database.
	 */
	public String getDBName() {
		return(DBNAME);
	} // end getDBName()
	
	/**
	 * The file path is the temp directory plus DBNAME. Any failure to open is swallowed and
	 * reported to the caller as null. Each caller must close the database it gets back.
	 */
	private SQLiteDatabase openOrCreateDB(){
		SQLiteDatabase sqlDB = null;
		
		try {
			String sqlDBPath = UBActivity.getDataTempDir(context) + DBNAME;
			sqlDB = context.openOrCreateDatabase(sqlDBPath, Context.MODE_NO_LOCALIZED_COLLATORS, null);
		} catch (Exception e) {}
		
		if(sqlDB != null){
			try {
				// IF NOT EXISTS lets this run on every open. The table has no key or unique
				// constraint, so adding the same drug twice stores two rows.
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (" +
						Columns.name.name() + " TEXT NOT NULL," +
						Columns.drugid.name() + " INTEGER, " +
						Columns.generic_name.name() + " TEXT NOT NULL, " +
						Columns.class_name.name() + " TEXT NOT NULL, " +
						Columns.generic_name_dupe.name() + " TEXT NOT NULL);"
				);
			} catch (Exception e) {
				Log.e("ub", "Error creating table "+TABLE_NAME+" - "+e.getMessage());
			}
		}
		
		return(sqlDB);
	}// end openOrCreateDB()
	
	
	/**
	 * The constant names are used as the literal SQL table and column names through name(), so
	 * renaming one changes the SQL and will no longer match files created earlier.
	 */
	public static enum Tables {drugs}
	public static enum Columns {name, drugid, generic_name, class_name, generic_name_dupe}
	
	
	
	/**
	 * Deletes the selected_drugs database.
	 */
	public void deleteDataBase() {
		try {
			// The same temp data directory the file is opened in.
			String sqlDBPath = UBActivity.getDataTempDir(context) + DBNAME;
			
			context.deleteDatabase(sqlDBPath);
		} catch (Exception e) {
			Log.e("DIFSelectedDB", "Error deleting "+DBNAME+" DB - "+e.getMessage());
		}
	}
	
	
	public int size(){
		int size = 0;
	
		Cursor c = null;
		SQLiteDatabase sqlDB = openOrCreateDB();
		if(sqlDB == null) return(size);

		try{
			// DISTINCT name counts a drug once even when it is stored as several generic rows; for
			// example, rows (A, x), (A, y) and (B, z) give 2.
			String query = "SELECT COUNT(DISTINCT name) AS size FROM "+DIFSelectedDB.Tables.drugs.name();
			
			// The query has no placeholders, so the argument array is empty.
			String[] selectionArgs = new String[]{};
			c = sqlDB.rawQuery(query, selectionArgs);

			// COUNT always yields one row, so an empty table gives 0 here.
			if(c.moveToFirst()){
				int index = c.getColumnIndex("size");
				size = c.getInt(index);
			}
			
			c.close();
		}catch(SQLiteException e){
			Log.e("DIFSelectedDB", e.getMessage());
		}finally{
			if(c != null) c.close();
			if(sqlDB != null) sqlDB.close();
		}
		
		return(size);
	}
	
	
	
	
	public ArrayList<Drug> getSelectedDrugs(Context context) {
		ArrayList<Drug> selectedDrugs = new ArrayList<Drug>();
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		if(sqlDB != null){
			try{
				String[] columns = new String[]{"*"};
				String[] args = null;
				String selection = null;

				// Grouping on the name column leaves one row per drug name, sorted by name
				// ignoring case. SQLite takes the other columns of each group from one of its
				// rows.
				c = sqlDB.query(TABLE_NAME, columns, selection, args, DIFDB.Columns.name.name(), null, DIFSelectedDB.Columns.name.name() + " COLLATE NOCASE ASC");
				while(c.moveToNext()) {
					Drug drug = getDBCursorEntry(context, c);
					if(drug != null) {
						// Fills in the generics from the drug's other rows by calling
						// drug.addDrug. It opens its own connection while this cursor is still
						// open, and the string it returns is not used.
						getAllGenerics(drug);
						selectedDrugs.add(drug);
					}
				} // end while
				c.close();
			}catch(SQLException e){
				Log.e("ub", "Exception on query"+e.toString());
				return selectedDrugs;
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
		} // end if
		
		return(selectedDrugs);
	} // end getSelectedDrugs()
	
	
	/**
	 * One entry per row, each drugid turned into a string (42 becomes "42"), so a drug stored with
	 * several generic rows is listed more than once.
	 */
	public ArrayList<String> getSelectedDrugCodes(Context context) {
		ArrayList<String> selectedDrugs = new ArrayList<String>();
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		if(sqlDB != null){
			try{
                String[] columns=new String[]{Columns.drugid.name()};
                String selection = null;
                String[] args = null;
                   
                c = sqlDB.query(TABLE_NAME, columns, selection, args, null, null, DIFSelectedDB.Columns.name.name() + " COLLATE NOCASE ASC");
                   
                while(c.moveToNext()) {
                	int drugid=c.getInt(c.getColumnIndex(Columns.drugid.name()));                      	
                    
                    selectedDrugs.add(""+drugid);
			} // end while
			c.close();
		} catch(SQLException e) {
			Log.e("ub", "Exception on query"+e.toString());
			return selectedDrugs;
		} finally {
			if(c != null) c.close();
			if(sqlDB != null) sqlDB.close();
		}
		} // end if
		
		return(selectedDrugs);
	} // end getSelectedDrugCodes()


	/**
	 * The map is keyed by drug name, in the chosen sort order.
	 */
	public LinkedHashMap<String, Drug> getSelectedDrugItems(Context context, boolean sortOnGeneric) {
		LinkedHashMap<String, Drug> drugItems = new LinkedHashMap<String, Drug>();
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		// Key of the entry that later rows with the same name are merged into.
		String currName = "";
		if(sqlDB != null){
			try{
				String[] columns = new String[]{"*"};
				String[] args = null;
				String selection = null;
				String sort = (sortOnGeneric) ? DIFSelectedDB.Columns.generic_name.name() : DIFSelectedDB.Columns.name.name();
				c = sqlDB.query(TABLE_NAME, columns, selection, args, null, null, sort + " COLLATE NOCASE ASC");
				
				while(c.moveToNext()) {
					int drugID = c.getInt(c.getColumnIndex(Columns.drugid.name()));
					String name = c.getString(c.getColumnIndex(Columns.name.name()));
					String genericName = c.getString(c.getColumnIndex(Columns.generic_name.name()));
					
					// Only when sorting by name do rows with the same name sit next to each other.
					// For example, rows ("Advil", 5, g1) then ("advil", 6, g2) become one entry
					// keyed "Advil" with drug 6 added to it. When sorting by generic, a later row
					// with the same exact name replaces the entry but keeps its first position in
					// the LinkedHashMap.
					if(currName.equalsIgnoreCase(name) && !sortOnGeneric) {
						// The map is keyed by the first name of the run, which currName holds.
						drugItems.get(currName).addDrug(drugID, genericName);
					} else {
						drugItems.put(name, new Drug(drugID, name, genericName));
						currName = name;
					} // end if
				} // end while
				c.close();
			}catch(SQLException e){
				Log.e("ub", "Exception on query"+e.toString());
				return drugItems;
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
		} // end if
		
		return(drugItems);
	}


	/**
	 * Builds a Drug from the cursor's current row. The caller positions the cursor and keeps it
	 * open.
	 */
	private static Drug getDBCursorEntry(Context context, Cursor c) {
		String name = c.getString(c.getColumnIndex(DIFSelectedDB.Columns.name.name()));
		int drugID = c.getInt(c.getColumnIndex(DIFSelectedDB.Columns.drugid.name()));
		String genericName = c.getString(c.getColumnIndex(DIFSelectedDB.Columns.generic_name.name()));
		String className = c.getString(c.getColumnIndex(DIFSelectedDB.Columns.class_name.name()));
		
		// The generic name goes into the constructor and into setGenericName.
		Drug drug = new Drug(drugID, name, genericName);
		drug.setGenericName(genericName);
		drug.setClassName(className);
		
		return(drug);
	} // end getDBCursorEntry()



	/**
	 * Adds a drug to the DB of selected drugs.
	 * Always returns -1.
	 */
	public int addDrug(Drug drug) {
		int id = -1;
		if(drug != null){
			// The generic, duplicate-generic and class values are looked up in DIFDB when the row
			// is inserted and stored in it, so reads from this file do not need DIFDB.
			DIFDB difDB = DIFDB.getInstance(context);
			SQLiteDatabase sqlDB = openOrCreateDB();
			if(sqlDB != null){
				ContentValues entryValues = new ContentValues();
				entryValues.put(DIFSelectedDB.Columns.name.name(), drug.getName());
				entryValues.put(DIFSelectedDB.Columns.drugid.name(), drug.getId());
				entryValues.put(DIFSelectedDB.Columns.generic_name.name(), difDB.getGenericName(drug));
				entryValues.put(DIFSelectedDB.Columns.generic_name_dupe.name(), difDB.getGenericNameDupe(drug));
				entryValues.put(DIFSelectedDB.Columns.class_name.name(), difDB.getClassName(drug));

				 // insert reports a failure by returning -1 instead of throwing, and that result
				 // is not used.
				 sqlDB.insert(TABLE_NAME, null, entryValues);
				sqlDB.close();
			}
		}
		return id;
	}


	public void removeDrug(Drug drug) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		try {
			// Matches on name alone, so every generic row of the drug is deleted whatever its
			// drugid. = is case-sensitive here.
			sqlDB.delete(TABLE_NAME, DIFSelectedDB.Columns.name.name() + "=?", new String[] {drug.getName()});
		} catch(SQLException sqle) {
			Log.e(TAG, "removeDrug() " + sqle.getMessage());
		} finally {
			if(sqlDB != null) sqlDB.close();
		}
	} // end removeDrug()


	public void removeAllDrugs() {
		SQLiteDatabase sqlDB = openOrCreateDB();
		try {
			// A null where clause deletes every row but keeps the table.
			sqlDB.delete(TABLE_NAME, null, null);
		} catch(SQLException sqle) {
			Log.e(TAG, "removeAllDrugs() " + sqle.getMessage());
		} finally {
			if(sqlDB != null) sqlDB.close();
		}
	} // end removeAllDrugs()


	public boolean isSelected(Drug drug) {
		boolean isSelected = false;
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		if(sqlDB != null){
			try{
				String[] columns = {DIFSelectedDB.Columns.name.name(), DIFSelectedDB.Columns.drugid.name()};
				// A row must match both the id and the exact name, so the same name with a
				// different id does not count.
				String selection = DIFSelectedDB.Columns.drugid.name() + "=? AND " + DIFSelectedDB.Columns.name.name() + "=?";
				String[] args = {drug.getId()+"", drug.getName()};
				
				c = sqlDB.query(TABLE_NAME, columns, selection, args, null, null, null);
				while(c.moveToNext()) isSelected = true;
				c.close();
			}catch(SQLException e){
				Log.e("ub", "Exception on query"+e.toString());
				return isSelected;
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
		} // end if
		return(isSelected);
	} // end isSelected()
	
	
	/**
	 * Returns one Drug for each row with this id, without merging rows.
	 */
	public ArrayList<Drug> getSelectedDrugsById(int drugId) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		ArrayList<Drug> drugList = new ArrayList<Drug>();
		
		String[] args = {drugId+""};
		
		if(sqlDB != null){
			try{
				c = sqlDB.query(TABLE_NAME, new String[] {"*"}, Columns.drugid.name() + "=?", args, null, null, null);				
				while(c.moveToNext()) {
					Drug drug = getDBCursorEntry(context, c);
					drugList.add(drug);
				} // end while
				c.close();
			}catch(SQLException e){
				Log.e("ub", "Exception on query"+e.toString());
				return drugList;
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
		}
		return(drugList);
	} // end getSelectedDrugsById()



	/**
	 * Returns a DuplicateDrugsItem for each non-empty generic_name_dupe value that appears on more
	 * than one row. It gets the matching rows of each value with a second query.
	 */
	public ArrayList<DuplicateDrugsItem> getDuplicates(Drug drug) {
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		Cursor c2 = null;
		ArrayList<DuplicateDrugsItem> duplicates = new ArrayList<DuplicateDrugsItem>();
		String query = "";
		String[] args = new String[]{};
		
	
		if(sqlDB != null) {
			try {			
				if(drug == null) {			// Get duplicates for all drugs
					// With no drug, every value shared by two or more rows is reported, across all
					// drugs.
					query = "SELECT "+Columns.generic_name_dupe.name()+" FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+" != '' GROUP BY "+Columns.generic_name_dupe.name()+" HAVING COUNT(*) > 1";	
				} else {					// Just get for this particular Drug
					// With a drug, only values from the drug's own generics list and rows with its
					// exact name are counted. The list goes straight into IN (...), so it must
					// already be a valid comma-separated list of SQL literals.
					query = "SELECT "+Columns.generic_name_dupe.name()+" FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+" IN ("+ drug.getAllGenericsAsCommaSeparatedList()+") AND "+Columns.generic_name_dupe.name()+" != '' AND name = ? GROUP BY "+Columns.generic_name_dupe.name()+" HAVING COUNT(*) > 1";
					args = new String[]{drug.getName()};
				}
				
				c = sqlDB.rawQuery(query, args);
				while(c.moveToNext()) {
					String genName = c.getString(c.getColumnIndex(Columns.generic_name_dupe.name()));
					DuplicateDrugsItem ddi = new DuplicateDrugsItem(genName);
					
					String[] args2 = new String[]{genName};
					String query2 = "SELECT * FROM "+Tables.drugs.name()+" WHERE "+Columns.generic_name_dupe.name()+"=?";
					// c2 is replaced for each value and closed at the end of that pass.
					c2 = sqlDB.rawQuery(query2, args2);
					while(c2.moveToNext()) {
						String name = c2.getString(c2.getColumnIndex(Columns.name.name()));
						int drugID = c2.getInt(c2.getColumnIndex(Columns.drugid.name()));
						// Set on every matching row, so the item ends up with the drugid of the
						// last row read, plus each row's name.
						ddi.setDrugId(drugID);
						ddi.addDrug(name);
					} // end while
					
					duplicates.add(ddi);
					c2.close();
				} // end while
				c.close();
			} catch(SQLException e) {
				Log.e("ub", "DIFSelectedDB.getDuplicates() - Exception on query"+e.toString());
				return duplicates;
			} finally{
				if(sqlDB != null) sqlDB.close();
				if(c != null) c.close();
				if(c2 != null) c2.close();
			}
		} // end if
		return(duplicates);
	} // end getDuplicates()


	/**
	 * Reads every row with the drug's exact name and calls drug.addDrug for each non-empty generic
	 * that differs from the name. It returns the distinct generics as a bracketed list after
	 * passing it through DIFActivity.drugReplaces.
	 */
	public String getAllGenerics(Drug drug) {
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		String genericNameStr = "(";
		String[] args = new String[]{drug.getName()};
		TreeSet<String> previousGenericNames = new TreeSet<String>();

		if(sqlDB != null) {
			try {
				c = sqlDB.query(TABLE_NAME, new String[] {"*"}, DIFSelectedDB.Columns.name.name()+"=?", args, null, null, null);
				while(c.moveToNext()) {
					String genericName = c.getString(c.getColumnIndex(DIFSelectedDB.Columns.generic_name.name()));
					int drugID = c.getInt(c.getColumnIndex(DIFSelectedDB.Columns.drugid.name()));
					// The TreeSet only keeps the text from repeating. drug.addDrug is still called
					// for a repeated generic.
					if(!genericName.equals("") && ! genericName.equals(drug.getName())) {
						drug.addDrug(drugID, genericName);
						// For example, generics "x", "y", "x" give "(x, y, ", then ")" is added
						// and ", )" becomes ")", leaving "(x, y)".
						if(!previousGenericNames.contains(genericName)) genericNameStr += genericName + ", ";
					}
					// Even skipped names are recorded, including an empty name or the drug's own
					// name.
					previousGenericNames.add(genericName);
				} // end while
				genericNameStr += ")";
				genericNameStr = genericNameStr.replace(", )", ")");
				// If no generic was kept, an empty string is returned instead of "()". The finally
				// block still closes the cursor and the database.
				if(genericNameStr.equals("()")) return "";
				genericNameStr = DIFActivity.drugReplaces(genericNameStr);
				c.close();
			}catch(SQLException e){
				Log.e(TAG, "getAllGenerics() -> Exception on query -> "+e.toString());
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
			sqlDB.close();
		}// end if
		return(genericNameStr);
	} // end getAllGenerics()


	/**
	 * Looks up the generics of drug A and of drug B, each matched by both name and id, and returns
	 * one item for each A/B pair.
	 */
	public ArrayList<DrugInteractionItem> setGenerics(DrugInteractionItem dii) {
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		ArrayList<String> aDrugs = new ArrayList<String>();
		ArrayList<String> bDrugs = new ArrayList<String>();

		try {
			sqlDB = openOrCreateDB();
			if(sqlDB != null) {
				String query = "SELECT "+Columns.generic_name.name()+" FROM "+DIFSelectedDB.Tables.drugs.name()+" WHERE name=? AND drugid=?";
				String drugNameA = dii.getDrugNameA();
				int drugIdA = dii.getDrugA();
				String[] args = new String[]{drugNameA,""+drugIdA};
				c = sqlDB.rawQuery(query, args);
				while(c.moveToNext()) {
					String generic_name = c.getString(c.getColumnIndex(Columns.generic_name.name()));
					aDrugs.add(generic_name);
				} // end while
				c.close();

				query = "SELECT "+Columns.generic_name.name()+" FROM "+DIFSelectedDB.Tables.drugs.name()+" WHERE name=? AND drugid=?";
				String drugNameB = dii.getDrugNameB();
				int drugIdB = dii.getDrugB();
				args = new String[]{drugNameB,""+drugIdB};
				c = sqlDB.rawQuery(query, args);
				while(c.moveToNext()) {
					String generic_name = c.getString(c.getColumnIndex(Columns.generic_name.name()));
					bDrugs.add(generic_name);
				} // end while
				c.close();

				sqlDB.close();
			} // end if
		} catch (SQLiteException sql) {
			Log.e("DIFSelectedDB", "DIFSelectedDB.setGeneric() - " + sql.getMessage());
		} finally {
			if(c != null) c.close();
			if(sqlDB != null) sqlDB.close();
		}

		// For example, 2 generics for A and 3 for B give 6 items. The first pair is written into
		// dii itself and the rest into clones. If either side has none, the list is empty and dii
		// is left unchanged.
		for(int i = 0; i < aDrugs.size(); i ++) {
			for(int j = 0; j < bDrugs.size(); j ++) {
				if(i == 0 && j == 0) {
					dii.setDrugaGeneric(aDrugs.get(i));
					dii.setDrugbGeneric(bDrugs.get(j));
					result.add(dii);
				} else {
					DrugInteractionItem intr = dii.clone();
					intr.setDrugaGeneric(aDrugs.get(i));
					intr.setDrugbGeneric(bDrugs.get(j));
					result.add(intr);
				} // end if
			} // end for
		} // end for
		return(result);
	} // end setGenerics()



	/**
	 * True if any row matches the drug's id, its exact name and the given generic name exactly.
	 */
	public boolean genericExists(Drug drug, String generic_name) {
		boolean result = false;
		SQLiteDatabase sqlDB = openOrCreateDB();
		Cursor c = null;
		String[] args = {drug.getId()+"", drug.getName(), generic_name};
		
		if(sqlDB != null){
			try{
				c = sqlDB.query(TABLE_NAME, new String[] {"*"}, Columns.drugid.name()+"=? AND "+Columns.name.name()+"=? AND "+Columns.generic_name.name()+"=?", args, null, null, null);
				while(c.moveToNext()) result = true;
				c.close();
			}catch(SQLException e){
				Log.e("ub", "genericExists() -> Exception on query -> "+e.toString());
				return result;
			}finally{
				if(c != null) c.close();
				if(sqlDB != null) sqlDB.close();
			}
		}
		return(result);
	} // end genericExists()


} // end DIFSelectedDB
