/*
 * Models one user highlight or annotation on a record and converts it between the forms the app
 * moves it through: an Android Parcel, a JSON object going out or coming in from a server, a
 * caret-delimited id string, and Record or FavMedRecord objects for display. Parcel read and write
 * must stay in the same field order. Timestamps are milliseconds kept in time and rendered as UTC
 * text in "yyyy-MM-dd HH:mm:ss" form. The constants give the URL prefix that marks note links and
 * the asset script tags that load the page-side note scripts.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Parcelable {
	public enum Color {pink, green,yellow,blue}; // highlighter colors
	public enum Type { FTD, MLC, MLS, MLU, PBN, MBN }; // note types
	/**
	 * Starts at -1 until setDBId or the full constructor assigns the local database id; the
	 * constructor without an id leaves it at -1.
	 */
	private int id = -1;
	private Type type = Type.FTD;
	private int catcode; // catcode of note
	private int code; // code of note
	private int length; // length of note
	private String startLocation; // text location where note begins
	private Color color = Color.yellow; // highlighter color
	private String note = ""; // user's note text content
	private long time; // last edit timestamp
	private String title = ""; // mcq title or favorite name
	private String screenName = "";
	
  public static final String TAG = "NOTES";
  
  public static final String URL_PREFIX = "note://";
  public static final String JQUERY_JS_SRC = "jquery-1.11.0.min.js";
  public static final String JQUERY_INCLUDE = "<script src='file:///android_asset/"+JQUERY_JS_SRC+"' type='text/javascript'></script>";
  public static final String NOTES_JS_SRC = "notes.js";
  public static final String NOTES_AN_JS_SRC = "notes_an.js";
  /**
   * Both scripts come from the app's bundled assets and are joined into one string so a page can
   * embed them with a single insert.
   */
  public static final String NOTES_JS_INCLUDES = "<script src='file:///android_asset/"+NOTES_JS_SRC+"' type='text/javascript'></script>"
      +"<script src='file:///android_asset/"+NOTES_AN_JS_SRC+"' type='text/javascript'></script>";
	
	public Note() {
		
	}
	public Note(int id, Type type, int catcode, int code, int length, String startLocation, Color color, long time, String note, String title, String screenName) {
		this.id = id;
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}
	/**
	 * Reads fields in the exact order writeToParcel writes them.
	 */
	public Note(Parcel source) {
		// Enums are read back as their names through valueOf, so a name written by an older enum
		// that no longer exists throws IllegalArgumentException.
		id = source.readInt();
		catcode = source.readInt();
		code = source.readInt();
		length = source.readInt();
		startLocation = source.readString();
		note = source.readString();
		title = source.readString();
		screenName = source.readString();
		type = Type.valueOf(source.readString());
		color = Color.valueOf(source.readString());
		time = source.readLong();
	}
	/**
	 * Same as the full constructor but leaves the id at -1, as toNote does for notes built from
	 * server JSON.
	 */
	public Note(Type type, int catcode, int code, int length, String startLocation, Color color, long time, String note, String title, String screenName) {
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}
	
	
	/**
	 * Get this note's id
	 * 
	 * @return String id using pipe and hat delimiters
	 */
	public String getID(boolean fromDelete)
	{
		// A delete stamps the id with the moment of deletion rather than the note's own last edit
		// time.
		String dateStr;
		if (fromDelete) dateStr = getCurrentDate();
		else dateStr = getDate();
		// Example: type FTD, catcode 12, code 345, start "p3", length 10, yellow, note "a^b", time
		// 0 gives "FTD^12^345^p3^10^yellow^a b|1970-01-01 00:00:00"; the note text is the only
		// field cleaned, so a caret there can't split the fields.
		return type + "^" + catcode + "^" + code + "^" + startLocation + "^" + length + "^" + color.name() + "^" + escapeSpecialChars(note)+ "|" + dateStr;
	}
	
  private String escapeSpecialChars(String s)
  {
    // replaceAll takes a regex, so the caret must be escaped; otherwise it would match the start
    // of the string instead of a literal caret.
    s = s.replaceAll("\\^", " ");
    return s;
  }
	
	public String getID() { return getID(false); }
	
	/**
	 * 
	 * @return local DB id
	 */
	public int getDBID() { return id; }
	
	public int getLength() { return length; }
	
	public String getStartLocation() { return startLocation; }
	
	public int getCatcode() { return catcode; }
	
	public int getCode() { return code; }
	
	public Type getType() { return type; }
	
	public long getTime() { return time; }
	
	public void setTitle(String title) { this.title = title; }
	
	public String getTitle() { return title; }
	
	public void setScreenName(String screenName) { this.screenName = screenName; }
	
	public String getScreenName() { return screenName; }
	
	/**
	 * 
	 * @return String getDate Return date in yyyy-MM-dd HH:mm:ss format, time zone UTC
	 */
	public String getDate() {
		Date d = new Date(time);
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; UTC
		// keeps the text independent of the device time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(d);
	}
	
  public String getCurrentDate() {
    Date d = new Date(System.currentTimeMillis());
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dateFormat.format(d);
  }
  
	public Color getColor() { return color; }

	public String getNote() { return note; }

	public void setColor(Color color) { this.color = color; }

	public void setNote(String note) { this.note = note; }

	/**
	 * @param type the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @param catcode the catcode to set
	 */
	public void setCatcode(int catcode) {
		this.catcode = catcode;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @param startLocation the startLocation to set
	 */
	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}

	/**
	 * @param DBId the DB id to set
	 */
	public void setDBId(int DBId) {
		this.id = DBId;
	}
	public boolean isEditable() {
		// Every type except PBN can be edited.
		return type != Type.PBN;
	}
	
	/**
	 * 
	 * @return JSONObject representing this note
	 */
	public JSONObject toJSON()
	{
		// Writes only the five fields the page side needs; toNote reads different keys (such as
		// highlightColor and date), so this output is not its input.
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("startLocation", startLocation);
			jo.put("length", length);
			jo.put("note", note);
			jo.put("color", color);
			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return jo;
	}
	
	public static boolean isNoteUrl(String url)
	{
		return (url.startsWith(URL_PREFIX));
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Write data to a parcel
	 * 
	 * @param dest
	 *            Parcel to write to
	 * @param flags
	 *            Additional flags for parceleable
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// same order as read by Note(Parcel)
		dest.writeInt(id);
		// Order here must match Note(Parcel) exactly, since a Parcel holds no field names.
		dest.writeInt(catcode);
		dest.writeInt(code);
		dest.writeInt(length);
		dest.writeString(startLocation);
		dest.writeString(note);
		dest.writeString(title);
		dest.writeString(screenName);
		// Enums go in by name so the reader can rebuild them with valueOf.
		dest.writeString(type.name());
		dest.writeString(color.name());
		dest.writeLong(time);
	}
	
	
	
	public Record toRecord(Context ctx)
  {
	  Record recordReturn = null;
	  
	  CategoriesDB catDB = CategoriesDB.getCategoriesDB(ctx);
    // Client string code and category order are fixed at 0; the category itself is looked up from
    // catcode.
    int clientStrCode=0;
    RecordUrl rurl = new RecordUrl(code, clientStrCode);
    int catOrder = 0;
    String catName = null; // unnecessary here, since we already know the category
    recordReturn = Record.createRecord(Record.getRecordType(ctx, code, clientStrCode), rurl, catDB.getCategory(ctx, catcode), catName, catOrder);
    return recordReturn;
  }
	
	public FavMedRecord toFavMedRec(Context ctx)
	{
	  FavMedRecord recordReturn = null;
	  // 364 is the MCQ category
	  if (catcode==364) {
	    // For this category the note's code and title alone describe the item, so no category
	    // lookup is needed.
	    Citation mcqCitation = new Citation(code, title);
	    recordReturn = new FavMedRecord(ctx, mcqCitation);
	    
	  } else {
	    CategoriesDB catDB = CategoriesDB.getCategoriesDB(ctx);
	    int clientStrCode=0;
	    RecordUrl rurl = new RecordUrl(code, clientStrCode);
	    int catOrder = 0;
	    String catName = null; // unnecessary here, since we already know the category
	    // Other categories build a Record the same way toRecord does and wrap it.
	    recordReturn = new FavMedRecord(ctx, Record.createRecord(Record.getRecordType(ctx, code, clientStrCode), rurl, catDB.getCategory(ctx, catcode), catName, catOrder));
	  }
    return recordReturn;
	}

	@Override
	public String toString() {
		// Prints the same id string that getID() builds, with the stored edit time.
		return getID();
	}
	
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		@Override
		public Note createFromParcel(Parcel source) {
			return new Note(source);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};
	
	public static Note toNote(
			JSONObject obj)
			throws JSONException, ParseException {
		// The date must match the UTC "yyyy-MM-dd HH:mm:ss" form that getDate writes.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Missing type, code, catcode, startLocation, length, highlightColor, date or note throws
		// JSONException to the caller.
		String type = obj.getString("type");
		int code = obj.getInt("code");
		int catcode = obj.getInt("catcode");
		String startLocation = obj.getString("startLocation");
		int length = obj.getInt("length");
		String highlightColor = obj.getString("highlightColor");
		String d = obj.getString("date");
		String n = obj.getString("note");
		long time = 0;
		try {
			// An unparseable date is logged and time stays 0, the epoch.
			time = dateFormat.parse(d).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Color color;
		try {
			// An unknown color name falls back to yellow instead of failing.
			color = Color.valueOf(highlightColor);
		} catch (Exception e) {
			color = Color.yellow;
			Log.i(TAG, e.getMessage());
		}
		String sn;
		try {
			// screenName is optional; when absent it becomes an empty string.
			sn = obj.getString("screenName");
		} catch (JSONException je) {
			sn = "";
			Log.e(TAG, je.getMessage());
		}
		// An unknown type name makes valueOf throw IllegalArgumentException; title is left empty
		// and the id stays -1.
		Note serverNote = new Note(Type.valueOf(type), catcode, code, length, startLocation, color, time, n, "", sn);
		return serverNote;
	}
  
  /**
   * 
   * @param timeString String representation of date in format and timezone used on server
   * @return milliseconds since epoch
   * @throws ParseException
   */
  private static long dateToTime(String timeString) throws ParseException {
    SimpleDateFormat formatter = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    Date date = formatter.parse(timeString);
    return date.getTime();
  }
}
