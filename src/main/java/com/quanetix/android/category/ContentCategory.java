/*
 * Represents a content category whose data lives in one of two stores: a SQLite database found by
 * category code, or a record file with a code index. Most public accessors call initialize lazily
 * while loadResult is not_loaded. initSQL decides which store applies: a "ct" table plus a
 * readable mask selects the SQLite path, and otherwise the record file is opened. Named properties
 * come from the "pt" table, and binary data comes from a "dt" row named by a property's value.
 * Exams are read from the "ts", "tq" and "tp" tables and cached per test id. Only catCode is added
 * to what the superclass parcels.
 */
package com.quanetix.android.category;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category {
	/**
	 * Record file used only when the category is not SQL style; it stays null on the SQL path.
	 */
	private DatabaseFile dbf = null;
	/**
	 * Maps a record id to its position in dbf; it is built alongside dbf and used only on the
	 * non-SQL path.
	 */
	private CodeIndex codeIndex = null;
	private int catCode = 0;
	/**
	 * Set by initSQL when a SQLite record exists for catCode; each query method opens its own
	 * read-only connection from this path and closes it again.
	 */
	private String sqlDBPath = null;
	private final static String CAT_PREFIX = "z_";
	private final static String INDEX_PREFIX = "i_";
	/**
	 * True only when the database has a "ct" table and the mask was read without error.
	 */
	private boolean sqlstyle = false;
	/**
	 * True when the database has a "ts" table; it is set independently of sqlstyle.
	 */
	private boolean examsCat = false;
	/**
	 * Exams that were found, keyed by test id; only loadExam adds to it.
	 */
	private HashMap<Integer, Exam> examCache = new HashMap<Integer, Exam>();
	/**
	 * Holds len bytes copied from the resource given by the "rid" property; null until initSQL
	 * fills it.
	 */
	private byte[] mask = null;
	
	/**
	 * A value of -1 means not yet computed; the first banner image that decodes with a nonzero
	 * width fixes it, and later calls reuse it.
	 */
	private int panelHeight = -1;
	
	/**
	 * Filled for levels 0 to 3 by initSectionsIndexLevelStyles.
	 */
	public HashMap<Integer, SectionLevelStyle> sectionLevelStyleMap;
	
	protected ContentCategory() {
		super();
		catCode = 0;
		sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();
	}
	
	/**
	 * Reads catCode after the superclass fields, the same order writeToParcel writes them.
	 */
	public ContentCategory(Parcel in) {
		super(in);
		sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();
		catCode = in.readInt();
	}
	
	public ContentCategory(String name, int version, int catCode, int resid) {
		super(name, version, resid);
		sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();
		this.catCode = catCode;
	}	
	
	public int getCatCode() {
		return catCode;
	}
	
	/**
	 * A null context sets load_failure. The SQL path succeeds with no further checks. The other
	 * path opens the record file and its index and fails if the file did not open.
	 */
	protected void initialize(Context c) {
		if (c != null) {
			initSQL(c);
			if (sqlstyle) {
				this.loadResult = LoadResult.load_success;
			}
			else {
				String crId = PropsLoader.getCreatorId(c);
				String baseDataDir = c.getString(R.string.base_data_dir);
				String dataDir = UBActivity.getDataDir(baseDataDir, crId);
				String pkg = c.getPackageName();
				dbf = initializeDBFile(crId, dataDir, pkg);
				if (dbf.isOK()) {
					// The index name is "i_" plus at most the first 24 characters of the name; a
					// 30-character name keeps only its first 24.
					String indexDBName = INDEX_PREFIX + this.name.substring(0, Math.min(24, this.name.length()));
					codeIndex = new CodeIndex(indexDBName, baseDataDir, crId, pkg);
					this.loadResult = LoadResult.load_success;
				}
				else this.loadResult = LoadResult.load_failure;
			}
		}
		else this.loadResult = LoadResult.load_failure;
	}
	
	protected DatabaseFile initializeDBFile(String crId, String dataDir, String pkg) {
		DatabaseFile dbf = new DatabaseFile(dataDir, crId);
		dbf.open(getDBNAME(name, crId), crId, true, true);
		return dbf;
	}
	
	/**
	 * Probes sqlite_master for the "ct" and "ts" tables, then loads the mask. A SQLiteException is
	 * printed and leaves whatever flags were already set.
	 */
	protected void initSQL(Context c) {
		String baseDataDir = c.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(c);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);
		if (srec != null) {
			SQLiteDatabase sqlDB = null;
			Cursor cursor = null;
			try {
				// The data directory and the database name are joined with no separator added, so
				// the directory string must already end with one.
				sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				if (sqlDB != null) {
					cursor = sqlDB.query("sqlite_master", new String[]{"name"}, "type='table' AND name='ct'", null, null, null, null);
					cursor.moveToFirst();
					if (cursor.getCount()>0)
						sqlstyle = true;
					cursor.close();
					cursor = sqlDB.query("sqlite_master", new String[]{"name"}, "type='table' AND name='ts'", null, null, null, null);
					cursor.moveToFirst();
					if (cursor.getCount()>0)
						examsCat = true;
				}
				else return;
			}
			catch (SQLiteException se) {
				se.printStackTrace();
			}
			finally {
				if (cursor != null) 
					cursor.close();
				if (sqlDB != null)
					sqlDB.close();
			}
		}
		else sqlstyle = false;
		
		// getProperty(name) works here because sqlstyle and sqlDBPath are already set. A missing
		// "rid" or "len" makes parseInt throw NumberFormatException, and a missing resource or
		// blob throws NullPointerException. Either one turns sqlstyle off, so the category falls
		// back to the record-file path.
		if (sqlstyle) {
			// the mask is read from the resource named by the "rid" and "len" properties
			String rids = getProperty("rid");
			String lens = getProperty("len");
			int rid = 0;
			try {
				rid = Integer.parseInt(rids);
				int len = Integer.parseInt(lens);
				mask = new byte[len];
				ResourceDB rdb = ResourceDB.getResourceDB(c);
				ResourceRec r = rdb.getResourceByID(c, rid);
				byte[] d = r.getBlob();
				// If the blob is shorter than len, the tail stays zero: for example, with len 16
				// and a 10-byte blob, bytes 10 to 15 remain 0.
				System.arraycopy(d, 0, mask, 0, Math.min(len, d.length));
			}
			catch (NullPointerException e) {
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, "+e+", rid: "+rid);
			}
			catch (NumberFormatException nfe) {
				sqlstyle = false;
				Log.e("ub", "ContentCategory.initSQL, "+nfe+", rids: "+rids+", lens: "+lens);
			}
		}
	}
	
	/**
	 * Does not initialize, so it returns null until some other call has run initSQL.
	 */
	public byte[] getMask() {
		return mask;
	}
	
	/**
	 * Returns null on load failure, on the SQL path, or when the id is not in the index. Returns
	 * "no title" when the index points at an empty slot. Otherwise the title is whatever text
	 * Record.parseRecordData writes into the builder.
	 */
	public String getTitleFromRecordId(Context c, int recId) {
		String title = null;
		
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult != LoadResult.load_failure && !sqlstyle) {
			int pos = codeIndex.getPosition(recId);
			if (pos >= 0) {
				DatabaseRec dbrec = dbf.readNthItem(pos);
				if (dbrec == null) 
					title = "no title";
				else {
					byte[] recBytes = dbrec.getRecordBytes();
					StringBuilder tbuff = new StringBuilder();
					Record.parseRecordData(recBytes, tbuff, null, null, null, null);
					title = tbuff.toString();
				}
			}
		}
		return title;
	}
	
	/**
	 * On the SQL path the id is matched against the "name" column of "ct"; otherwise it only has
	 * to be present in the code index.
	 */
	public boolean contains(Context c, int recId) {
		boolean found = false;
		
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult != LoadResult.load_failure) {
			if (sqlstyle) {
				found = sqlcontains(recId);
			}
			else {
				int pos = codeIndex.getPosition(recId);
				if (pos >= 0) found = true;
			}
		}
		return found;
	}
	
	/**
	 * Always null on the SQL path, because records are read only from the record file.
	 */
	public DatabaseRec getDBRec(Context c, int recId) {
		DatabaseRec dbrec = null;
		
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult != LoadResult.load_failure && !sqlstyle) {
			int pos = codeIndex.getPosition(recId);
			if (pos >= 0) {
				dbrec = dbf.readNthItem(pos);
			}
		}
		return dbrec;
	}
	
	/**
	 * Appends to the list without clearing it, one Journal per record. The id comes from the first
	 * four record bytes, and the title comes from parseRecordData. Returns true even when the file
	 * holds zero records, and false on failure or on the SQL path.
	 */
	public boolean getJournals(Context c, List<Journal> journalsList) {
		boolean found = false;
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult == LoadResult.load_failure) {
			return false;
		}
		else if (sqlstyle) {
			return false;
		}
		else {
			int numRecs = dbf.getNumberOfRecords();
			DatabaseRec dbrec;
			for (int i=0; i<numRecs; i++) {
				dbrec = dbf.get(i);
				byte[] recBytes = dbrec.getRecordBytes();
				int recId = PalmHelper.getInt(recBytes[0], recBytes[1], recBytes[2], recBytes[3]);
				StringBuilder tbuff = new StringBuilder();
				Record.parseRecordData(recBytes, tbuff, null, null, null, null);
				journalsList.add(new Journal(recId, this, tbuff.toString(), 0L));
			}
			found = true;
		}
		return found;
	}
	
	/**
	 * An image banner is tried only in tab mode or in portrait. Single-channel builds use the
	 * bundled drawable; other builds use the "banner1242" blob. If no image gives a usable width,
	 * an icon-and-text row is shown instead.
	 */
	public void setBanner(Activity ca, ViewGroup vg) {
		vg.removeAllViews();

		if (UBActivity.getTabMode() || !UBActivity.isLandscape(ca)) {
			DisplayMetrics dm = UBActivity.getDisplayMetrics(ca);
			int panelWidth = dm.widthPixels;
			
			boolean bannerHeightProcessed = false;

			if (UBActivity.isSingleChannel(ca)) {
				if (processPanelHeightFromResource(ca.getResources(), R.drawable.banner, panelWidth)) {
					bannerHeightProcessed = true;
					ImageView iv = new ImageView(ca);
					iv.setImageResource(R.drawable.banner);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					vg.addView(iv);
				}
			}
			else {
				byte[] imageData = getPropertyBytes(ca, "banner1242");
				if (imageData != null) {
					if (processPanelHeightFromBlob(imageData, panelWidth)) {
						bannerHeightProcessed = true;
						BitmapDrawable bd = new BitmapDrawable(new ByteArrayInputStream(imageData));
						ImageView iv = new ImageView(ca);
						iv.setImageDrawable(bd);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						vg.addView(iv);
					}
				}
			}
			if (!bannerHeightProcessed)
				setIconAndTextBanner(ca, vg);
		}
		else setIconAndTextBanner(ca, vg);
	}

	/**
	 * Scales the image height to the panel width while keeping the aspect ratio. For example, a
	 * 1242x300 image on a 720-pixel panel gives 300*720/1242 = 173 after integer division. An
	 * undecodable blob returns false and leaves -1.
	 */
	private boolean processPanelHeightFromBlob(byte[] imageData, int panelWidth) {
		boolean success = true;
		if (panelHeight == -1) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			int w = (bitmap != null) ? bitmap.getWidth() : 0;
			if (w > 0)
				panelHeight = (bitmap.getHeight() * panelWidth)/w;
			else success = false;
		}
		return success;
	}
	
	/**
	 * Same scaling as the blob version, applied to the bundled banner drawable; once panelHeight
	 * is set, no decoding happens.
	 */
	private boolean processPanelHeightFromResource(Resources resources, int banner, int panelWidth) {
		boolean success = true;
		if (panelHeight == -1) {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.banner);
			int w = bitmap.getWidth();
			if (w > 0)
				panelHeight = (bitmap.getHeight() * panelWidth)/w;
			else success = false;
		}
		return success;
	}

	/**
	 * Inflates a category list row, shows the category name, and has CatImageCache load the icon
	 * into the row's image view.
	 */
	private void setIconAndTextBanner(Activity ca, ViewGroup vg) {
		LinearLayout item_view = (LinearLayout) ca.getLayoutInflater().inflate(R.layout.cat_list_item, null);
		TextView tv = (TextView)item_view.findViewById(R.id.list_item_text);
		tv.setText(getName());
		ImageView ivIcon = (ImageView)item_view.findViewById(R.id.list_item_image);
		CatImageCache cic = CatImageCache.getCatImageCache();
		cic.getCatIcon(ca, this, ivIcon, false);

		vg.addView(item_view);
	}
	
	public boolean getIsSQLStyle(Context c) {
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult == LoadResult.load_failure) {
			Log.i("ub", "load fail");
			return false;
		}
		return sqlstyle;
	}
	
	/**
	 * Can also return null after a successful load, when no SQLite record matched catCode.
	 */
	public String getSQLStyleDBPath(Context c) {
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult == LoadResult.load_failure) {
			return null;
		}
		return sqlDBPath;
	}
	
	/**
	 * The id is compared as text against the "name" column. Any SQLiteException yields false.
	 */
	private boolean sqlcontains(int recId) {
		boolean found = false;
		SQLiteDatabase sqlDB = null;
		Cursor cursor = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			cursor = sqlDB.query("ct", new String[]{"*"}, "name='"+recId+"'", null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount()>0)
				found = true;
		}
		catch (SQLiteException se) {
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (sqlDB != null)
				sqlDB.close();
		}
		return found;
	}
	
	/**
	 * Initializes first; returns null on load failure, otherwise delegates to the private lookup.
	 */
	public String getProperty(Context c, String name) {
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		if (this.loadResult == LoadResult.load_failure) {
			return null;
		}
		return getProperty(name);
	}
	
	/**
	 * Reads the "value" column of the first matching "pt" row. It returns null on the non-SQL
	 * path, when no row matches, or on a SQLiteException.
	 */
	private String getProperty(String name) {
		String value = null;
		if (sqlstyle) {
			SQLiteDatabase sqlDB = null;
			Cursor cursor = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				cursor = sqlDB.query("pt", new String[]{"*"}, "name=?", new String[]{name}, null, null, null);
				cursor.moveToFirst();
				if (cursor.getCount()>0) {
					value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
				}
			}
			catch (SQLiteException se) {
				
			}
			finally {
				if (cursor != null)
					cursor.close();
				if (sqlDB != null)
					sqlDB.close();
			}
		}
		return value;
	}
	
	/**
	 * Does not initialize and does not check sqlstyle; it relies only on catCode.
	 */
	public byte[] getPropertyBytes(Context c, String name) {
		return getPropertyBytes(c, this.catCode, name);
	}

	/**
	 * Works in two steps: the property's value names a "dt" row, and that row's "data" blob is
	 * returned. The result is null if the property, the SQLite record or the row is missing, or if
	 * SQLite throws.
	 */
	public static byte[] getPropertyBytes(Context c, int catCode, String name) {
		byte[] value = null;
		String dtName = getProperty(c, catCode, name);
		Log.i("jjj", "catCode: "+catCode+"getPropertyBytes(), name: "+name);
		if (dtName != null) {
			String baseDataDir = c.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(c);
			SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);
			if (srec != null) {
				SQLiteDatabase sqlDB = null;
				Cursor cursor = null;
				try {
					String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
					sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
					cursor = sqlDB.query("dt", new String[]{"*"}, "name=?", new String[]{dtName}, null, null, null);
					cursor.moveToFirst();
					if (cursor.getCount()>0) {
						value = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
					}
				}
				catch (SQLiteException se) {
					
				}
				finally {
					if (cursor != null)
						cursor.close();
					if (sqlDB != null)
						sqlDB.close();
				}
			}
		}
		return value;
	}

	/**
	 * Needs no instance and ignores sqlstyle, so it works even for databases without a "ct" table.
	 * Both SQLite and IllegalStateException errors yield null.
	 */
	public static String getProperty(Context c, int catCode, String name) {
		String baseDataDir = c.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(c);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);
		String value = null;
		if (srec != null) {
			SQLiteDatabase sqlDB = null;
			Cursor cursor = null;
			try {
				String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				cursor = sqlDB.query("pt", new String[]{"*"}, "name=?", new String[]{name}, null, null, null);
				cursor.moveToFirst();
				if (cursor.getCount()>0) {
					value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
				}
			}
			catch (SQLiteException se) {
			}
			catch (IllegalStateException ise) {
			}
			finally {
				if (cursor != null)
					cursor.close();
				if (sqlDB != null)
					sqlDB.close();
			}
		}
		return value;
	}
	
	/**
	 * Returns examsCat even after a load failure, since initSQL may already have set it.
	 */
	public boolean getIsExamsCat(Context c) {
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		return examsCat;
	}
	
	/**
	 * Does not check for load failure; loadExam reads whatever sqlDBPath holds.
	 */
	public Exam getExam(Context c, int testId) {
		if (this.loadResult == LoadResult.not_loaded) {
			initialize(c);
		}
		return loadExam(testId);
	}
	
	/**
	 * A cache hit skips the database. Otherwise the "ts" row builds the exam, "tq" rows add its
	 * questions, and "tp" sets randomize. A test id with no row returns null, is not cached, and
	 * is queried again on the next call.
	 */
	private Exam loadExam(int testId) {
		Exam exam = null;
		if (examCache.containsKey(testId)) {
			exam = examCache.get(testId);
		}
		else {
			SQLiteDatabase sqlDB = null;
			Cursor cursor = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				cursor = sqlDB.query("ts", new String[]{"*"}, Exam.TSDBCol.id.name()+"="+testId, null, null, null, null);
				cursor.moveToFirst();
				if (cursor.getCount()>0) {
					exam = new Exam(cursor, catCode); 
					// Questions are added in ascending q_order, so the exam holds them in that
					// order.
					Cursor qCursor = sqlDB.query("tq", new String[]{"*"}, Question.TQDBCol.test_id.name()+"="+testId, null, null, null, Question.TQDBCol.q_order.name());
					qCursor.moveToFirst();
					Question q;
					int numQuestions = qCursor.getCount();
					for (int qI=0; qI<numQuestions; qI++) {
						q = new Question(qCursor, this);
						exam.addQuestion(q);
						qCursor.moveToNext();
					}
					qCursor.close();
					
					// Only the exact, case-sensitive value "true" enables randomizing; "TRUE" or a
					// missing row leaves it false.
					Cursor pCursor = sqlDB.query("tp", new String[]{"*"}, "test_id="+testId+" and name='randomize'", null, null, null, null);
					pCursor.moveToFirst();
					boolean randomize = false;
					if (pCursor.getCount()>0) {
						String randVal = pCursor.getString(pCursor.getColumnIndexOrThrow("value"));
						randomize = randVal.equals("true");
					}
					exam.setRandomize(randomize);
					pCursor.close();
					
					examCache.put(testId, exam);
				}
			}
			catch (SQLiteException se) {
				Log.e("jjj", "ContentCategory loadExam(): "+se.toString());
			}
			finally {
				if (cursor != null)
					cursor.close();
				if (sqlDB != null)
					sqlDB.close();
			}
		}
		return exam;
	}
	
	/**
	 * Builds "z_" plus at most the first 24 characters of the name, then "_" and the creator id;
	 * for example, "Cardiology" with creator id "ABCD" gives "z_Cardiology_ABCD".
	 */
	public static String getDBNAME(String catName, String crId) {
		String DBNAME = CAT_PREFIX;
		if (catName.length() > 24) {
			DBNAME += catName.substring(0, 24);
		}
		else
			DBNAME += catName;
		DBNAME += '_';
		DBNAME += crId;
		return DBNAME;
	}
	
	@Override
	public boolean getIsClickable(){
		return true;
	}
	  
    /**
     * Appends the category code in parentheses to the superclass text.
     */
    public String toString() {
    	return super.toString() + "(" + catCode + ")";
    }

    
    public int describeContents() {
        return 0;
    }

    /**
     * catCode must follow the superclass fields to match the Parcel constructor's read order.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeInt(catCode);
    }

    
    public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
        public ContentCategory createFromParcel(Parcel in) {
            return new ContentCategory(in);
        }

        public ContentCategory[] newArray(int size) {
            return new ContentCategory[size];
        }
    };
    
    /**
     * A missing "css" property becomes an empty string. Four styles, for levels 0 to 3, are parsed
     * from it, replacing any existing entries.
     */
    public void initSectionsIndexLevelStyles(Context context) {
    	String cssString = getProperty(context, "css");
    	
    	if (cssString == null) {
    		cssString = "";
    	}
    	
    	for (int i=0; i<4; i++) {
    		SectionLevelStyle sls = new SectionLevelStyle();
    		sls.setBackgroundColorForLevel(cssString, i);
    		sls.setFontColorForLevel(cssString, i);
    		sectionLevelStyleMap.put(i, sls);
    	}
    }
    
    /**
     * True only when the "fts" property equals "true", ignoring case; a missing property gives
     * false.
     */
    public boolean getIsFTSCategory(Context context) {
    	boolean result = false;
    	
    	String finder = getProperty(context, "fts");
    	Log.i("fts", "FTSL: "+finder);
    	if ((finder != null) && finder.equalsIgnoreCase("true")) {
    		result = true;
    	}
    	
    	return result;
    }
}
