/*
 * Loads and renders one indexed article record, addressed by an id plus an optional section.
 * initialize takes the bytes from Record, finds where article data starts with parseRecordData,
 * and for a single article splits the rest into a compressed header and body; decompress then
 * reads the header text for the ui string, the section titles and dictionary mode. processHTML
 * builds the page from those fields, uses sqlStyleRec's own output when that is set, or shows
 * fallback text after a failed load. The getters that need loaded data call initialize first when
 * loadResult is not_loaded, and reset returns the record to that state.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.StringFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IndexRecord extends Record {

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel in) {return new IndexRecord(in);}
		public IndexRecord[] newArray(int size) {return new IndexRecord[size];}
	};
	
	/**
	 * Header and body halves of the article bytes after pos; offsets stored in the header count
	 * from the header's start, so recHeaderSize is subtracted from them to index compressedBody.
	 */
	protected byte [] 				compressedHeader = null;
	protected int 					recHeaderSize;
	protected byte [] 				compressedBody = null;
	protected int 					recBodySize;
	/**
	 * Must not be null, since getUrl and processHTML call length() on it; empty means the whole
	 * record.
	 */
	public String 					section = "";
	private String 					ui = null;
	private IndexRecordSection 		irs = null;
	/**
	 * Set when the sections text starts with "$$"; the record then shows one entry at a time and
	 * getSections returns null for it.
	 */
	private boolean 				dictionaryMode = false;
	private String 					html = null;
	private ArrayList<IndexRecord> 	crosslinks = null;
	/**
	 * checkedCrosslinks stops initialize from asking CrossLinkFinder again on each reload until
	 * reset; hasCrosslinks holds that answer.
	 */
	private boolean 				isTransmissionsRec = false,
									checkedCrosslinks = false,
									hasCrosslinks = false;
	
	public IndexRecord(RecordUrl recUrl, ContentCategory category) {
		super(recUrl.getCode(),category);
		section = recUrl.getSection();
	}
	
	public IndexRecord(RecordUrl recUrl, ContentCategory category, String title, long lastAccessed) {
		super(recUrl.getCode(),category,title,lastAccessed);
		section = recUrl.getSection();
	}
	
	/**
	 * Reads in the order writeToParcel writes: Record's fields, then section, then the flag stored
	 * as 1 or 0.
	 */
	public IndexRecord(Parcel in){
		super(in);
		section = in.readString();
		isTransmissionsRec = (in.readInt() == 1);
	}
	
	/**
	 * Get the default IndexRecord for the category
	 */
	public static IndexRecord getDefaultRecordForCategory(Context context, ContentCategory category){
		// The category's "default" property wins; otherwise the blob of a resource found by
		// category name and "CDR" serves as the url, and null is returned when neither exists.
		IndexRecord result;
		String defaultRecId = category.getProperty(context, "default");
		if (defaultRecId != null)
			result = new IndexRecord(new RecordUrl(defaultRecId), category);
		else {
			// let's see if the CDR resource record exists
			String catName = category.getName();
			ResourceRec cdrRR= ResourceDB.getResourceDB(context).getResourceByExtra(context, catName, "CDR");
			if (cdrRR != null)
				result = new IndexRecord(new RecordUrl(cdrRR.getBlobAsString()), category);
			else{
				result = null;
			}
		}
		return result;
	}
	public String getUrlForWebView(){return RecordUrl.appendSectionHash(getUrl(), null, -1);}
	public String getUrl(){return getUrl(id, section);}
	/**
	 * For example id 42 with section "3" gives "ap:42-3", and an empty section gives "ap:42".
	 */
	public static String getUrl(int id, String section){
		return section.length()==0?"ap:"+id:"ap:"+id+"-"+section;}
	public byte[] init(Context context){return initialize(context);}
	@Override
	protected byte[] initialize(Context context) {
		byte[] recBytes = super.initialize(context);
		if (recBytes != null) {
			try {
				int len = recBytes.length;
				Log.i("ub","IndexRecord.initialize, len: "+len);
				int w[] = new int[2];
				// parseRecordData fills w with the offset where article data begins and the number
				// of articles.
				parseRecordData(recBytes, null, null, null, null, w);
				int pos = w[0];
				int numArticles = w[1];
				Log.i("ub","IndexRecord.initialize, pos: "+pos);
				Log.i("ub","IndexRecord.initialize, numArticles: "+numArticles);
				// only a single article whose remaining data lies within the accepted size range
				if ((numArticles == 1) && (((len - pos) > 9) && ((len - pos) < 64001))) {
					int currentLen = len - pos;
					Log.i("ub","IndexRecord.initialize, totalSize: "+currentLen);
					// Bytes 4 to 7 past pos give the header length; bytes 0 to 3 are the heading
					// count that decompress reads.
					recHeaderSize = PalmHelper.getInt(
						recBytes[pos+4],recBytes[pos+5],recBytes[pos+6],recBytes[pos+7]);
					Log.i("ub","IndexRecord.initialize, recHeaderSize: "+recHeaderSize);
					// A header longer than the remaining data leaves both arrays null without
					// setting load_failure.
					if (recHeaderSize <= currentLen) {
						compressedHeader = new byte[recHeaderSize];
						Log.i("ub","IndexRecord.initialize, copy1");
						System.arraycopy(recBytes, pos, compressedHeader, 0, recHeaderSize);
						Log.i("ub","IndexRecord.initialize, copy1 done");
						// For example 800 remaining bytes with a 120-byte header give a 680-byte
						// body copied from pos + 120.
						recBodySize = currentLen - recHeaderSize;
						compressedBody = new byte[recBodySize];
						Log.i("ub","IndexRecord.initialize, copy2");
						System.arraycopy(recBytes, recHeaderSize + pos, compressedBody, 0, recBodySize);
						Log.i("ub","IndexRecord.initialize, copy2 done");						
						// A failed decompress drops all bytes and marks load_failure, so
						// processHTML falls back to the LCC or generic text.
						DeCompressor.DecompressResult decomp = decompress(context);
						if (decomp != DeCompressor.DecompressResult.SUCCESS){
							compressedBody = null;
							compressedHeader = null;
							loadResult = LoadResult.load_failure;
							recBytes = null;
						}
					}else{
						compressedBody = null;
						compressedHeader = null;
					}
				}
			}catch(ArrayIndexOutOfBoundsException aioobe){
				Log.e("ub", "IndexRecord:initialize(): "+aioobe);
				compressedBody = null;
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				recBytes = null;			
			}catch(NegativeArraySizeException nase){
				Log.e("ub", "IndexRecord:initialize(): "+nase);
				compressedBody = null;
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				recBytes = null;
			}
		}
		if ((category != null) && loadResult != LoadResult.load_failure && !checkedCrosslinks){
			// Only whether links exist is checked here; the list (and the titles, which load the
			// linked records) is made when the page is, so linked records don't load theirs.
			hasCrosslinks = CrossLinkFinder.getCrossLinkFinder(context).getLinks(id, new ArrayList<IndexRecord>(),true,context,category.getName());
			checkedCrosslinks = true;
		}
		return recBytes;
	}
	private DeCompressor.DecompressResult decompress(Context context) {
		int point = 0;
		// The header begins with a heading count and then one four-byte offset per heading, so the
		// compressed text starts at 4 + count*4; with 3 headings that is byte 16.
		int headingcount = PalmHelper.getInt(compressedHeader[point],compressedHeader[1],compressedHeader[2],compressedHeader[3]);
		point = 4 + headingcount * 4;
		DeCompressor d = DeCompressor.getDecompressor(context, compressedHeader, point, true);
		String decomp = d.decompress(context, compressedHeader, point, 5);
		DeCompressor.DecompressResult error;
		if (decomp.startsWith("$Error$")) {
			Log.e("ub","Decompressor error: "+d.getError());
			error = d.getError();
		} else {
			// Newlines become pipes so both separate fields; field 1 is the ui string and field 4,
			// if present, holds the section titles.
			decomp = decomp.replace('\n','|');
			String [] st = StringFilter.getStringArray(decomp, "|");
			ui = st[1];
			if(st.length > 4) {
				String stSections = st[4];
				if(stSections.startsWith("$$")) {
					dictionaryMode = true;
					stSections = stSections.substring(2);
				}
				irs = new IndexRecordSection();
				irs.initSections();
				// Titles split on newline, pipe or dash, so '^' stands in for a dash inside a
				// title and is turned back after splitting; a title starting with three dashes
				// loses all its leading dashes.
				String[] snArr = stSections.split("[\n|-]");
				int numSections = snArr.length;// snArr size is never zero, we have ^^^^^ in junk sections
				for(int i=0; i < numSections; i++) {
					String sn = snArr[i];
					if((sn != null) && (sn.length() > 0)) {
						sn = sn.replace('^', '-');
						if(sn.startsWith("---")){
							sn = sn.replaceFirst("-*", "");
						}
						// Empty pieces are skipped but still advance i, so each kept section is
						// tagged with its index in the split.
						irs.add(new IndexRecordSection(sn, ""+i));
					}
				}
				// In dictionary mode a record opened on a section takes that section's title as
				// its own.
				if(dictionaryMode) {
					if (section.length() > 0)
						this.title = irs.getSection(new RecordUrl(id, section).getSectionAsInt()).title;
				}
				error = DeCompressor.DecompressResult.SUCCESS;
			} else {
				// Fewer than five fields means no sections list, and initialize then marks
				// load_failure.
				error = DeCompressor.DecompressResult.NOT_ENOUGH_PIPES;
			}
		}
		return error;
	}
	public int getSectionNum() {return new RecordUrl(id, section).getSectionAsInt();}
	public String getSection() {return section;}
	public IndexRecordSection getSections(Context context) {
		if(loadResult == LoadResult.not_loaded)initialize(context);
		// Null on failure or in dictionary mode; when sqlStyleRec is set its headings are returned
		// instead of irs.
		return loadResult == LoadResult.load_failure?
				null: sqlStyleRec!=null?sqlStyleRec.getHeadings():
				dictionaryMode?
					null: irs;
	}
	public boolean getHasCrosslinks(Context context){
		if(loadResult == LoadResult.not_loaded)initialize(context);
		return loadResult == LoadResult.load_failure?false:hasCrosslinks;
	}
	public boolean loadCrosslinks(Context context){
		boolean loaded = false;
		// Fills the list once and only after initialize found links; an empty result is stored
		// back as null, so true means the list is ready.
		if (hasCrosslinks && (crosslinks == null)){
			crosslinks = new ArrayList<IndexRecord>();
			CrossLinkFinder.getCrossLinkFinder(context).getLinks(id, crosslinks, false,context, category.getName());
			if (crosslinks.size() == 0) crosslinks = null;
			else loaded = true;
		}
		return loaded;
	}
	/**
	 * Needs crosslinks to be non-null, which processHTML ensures by calling this only after
	 * loadCrosslinks returns true. When no icon image can be made, the src gets placeholder text
	 * and an error is logged.
	 */
	private String formatCrosslinksHTML(Context context){
		String html = "";
		ArrayList<IndexRecord> crosslinks = getCrosslinks();
		ResourceBundle resBundle = ResourceBundle.getResourceBundle(context,0);
		StringBuilder reasonForNullImage = new StringBuilder();
		html+="<h2 class='xlink-header'><div>Cross Links</div></h2>";
		html+="<ul class='xlink-list'>";
		for (IndexRecord ir:crosslinks){
			String catName = ir.getCategory(context).getName();
			int catCode = ir.getCatCode();
			ContentImage ci = resBundle.createCatIconContentImage(context, catName, catCode,reasonForNullImage);
			String imgSrc = ci!=null?ci.getFullFileName(context):"could-not-get-image";
			if (ci==null)
				Log.e("jjj","content image is null, cat name: "+catName+", cat code: "+catCode);
			html+="<li>";
			html+="<img class='cz' src='"+imgSrc+"' height='20' width='20'/>";			
			html+="<a href='"+ir.getUrl()+"'>"+ir.getTitle(context)+"</a>";
			html+="</li>";
		}
		html+="</ul>";
		return html;
	}
	public ArrayList<IndexRecord> getCrosslinks(){return crosslinks;}
	public boolean getDictionaryMode(Context context) {
		if(loadResult == LoadResult.not_loaded)initialize(context);
		return loadResult == LoadResult.load_failure?false:dictionaryMode; 
	}
	public void setIsTransmissionsRec(boolean value){isTransmissionsRec=value;}
	public LoadResult processHTMLForSection(Context context, String cssOverrides){
		return processHTML(context,new RecordUrl(id, section).getSectionAsInt(), cssOverrides,true);
	}
	@Override
	public LoadResult processHTML(Context context){return processHTML(context, -1, null,false);}
	/**
	 * sectionToShow -1 renders every section with anchors page0, page1 and so on; any other value
	 * renders just that section, with its heading when showSectionTitle is set. Dictionary mode
	 * ignores sectionToShow and uses the record's own section.
	 */
	public LoadResult processHTML(Context context, int sectionToShow, String cssOverrides, boolean showSectionTitle) {
		if(loadResult == LoadResult.not_loaded)initialize(context);
		LoadResult result;
		if (sqlStyleRec!= null) {
			result = sqlStyleRec.processHTML(context);
			// Cross links are appended only on the render that first loads them, since
			// loadCrosslinks returns false once the list exists.
			if (hasCrosslinks && crosslinks == null && loadCrosslinks(context))
				appendToHTMLBody(formatCrosslinksHTML(context));
		}
		else if(loadResult == LoadResult.load_failure) {
			// After a failed load the page shows text from an LCC resource whose id range covers
			// this record, or a generic message when none does.
			html = getLCCResponse(context);
			if (html == null){
				html = "<html>"+context.getString(R.string.no_info_msg_1)+"</html>";
				// mark the current version of this category as bad
				CategoriesDB.getCategoriesDB(context).nullOutVersion(category);
			}
			result = LoadResult.load_failure;
		} else {
			StringBuffer allPages = new StringBuffer(2048);
			allPages.append("<div class=\"title\"><div>"+title+"</div></div>");
			int sectionAsInt = new RecordUrl(id, section).getSectionAsInt();
			if(dictionaryMode) {
				int dataPos;
				// Section n's offset sits at 4 + n*4 and an empty section uses the first slot;
				// section 2 reads bytes 12 to 15.
				if(section.length() == 0){
					dataPos = 4;
				}else{
					dataPos = 4 + sectionAsInt * 4;
				}
				dataPos = PalmHelper.getInt(compressedHeader[dataPos],compressedHeader[dataPos+1],compressedHeader[dataPos+2],compressedHeader[dataPos+3]);
				dataPos = dataPos - recHeaderSize;				
				allPages.append("<div class=\"pb\"><p>");
				allPages.append(new RecordPage(context,id,ui,title,dataPos,compressedBody, true).getPage());
				allPages.append("</p></div>");
			}else if(sectionToShow != -1){
				int dataPos;
				dataPos = 4 + sectionToShow * 4;
				dataPos = PalmHelper.getInt(compressedHeader[dataPos],compressedHeader[dataPos+1],compressedHeader[dataPos+2],compressedHeader[dataPos+3]);
				dataPos = dataPos - recHeaderSize;
				if (showSectionTitle){
					allPages.append("<div class=\"p\"><h2 class=\"h\"><div class=\"d\">");
					allPages.append(irs.getSection(sectionToShow).title);
					allPages.append("</div></h2><div class=\"pb\"><p>");
					allPages.append(new RecordPage(context,id,ui,title,dataPos,compressedBody, true).getPage());
					allPages.append("</p></div></div>");
				}else{
					allPages.append("<div class=\"pb\"><p>");

					allPages.append(new RecordPage(context,id,ui,title,dataPos,compressedBody, true).getPage());
					allPages.append("</p></div>");
				}
			} else {
				// Without a sections list only the title is rendered.
				if(irs != null) {
					int numSections = irs.getNumSections();
					int dataPos;
					for(int i=0;i<numSections;i++) {
						dataPos = 4 + i * 4;
						dataPos = PalmHelper.getInt(compressedHeader[dataPos],compressedHeader[dataPos+1],compressedHeader[dataPos+2],compressedHeader[dataPos+3]);
						dataPos = dataPos - recHeaderSize;
						allPages.append("<div class=\"p\"><a name=\"page"+i+"\" id=\"page"+i+"\"></a><h2 class=\"h\"><div class=\"d\">");
						allPages.append(irs.getSection(i).title);
						allPages.append("</div></h2><div class=\"pb\"><p>");
						allPages.append(new RecordPage(context,id,ui,title,dataPos,compressedBody,  true).getPage());
						allPages.append("</p></div></div>");
					}
				}
			}
			// cssOverrides goes into the style element as given; the no-argument processHTML
			// passes null, which string concatenation writes as the text "null".
			html="<html><head><link REL=StyleSheet href=\"file:///android_asset/rec_style.css\"" +
					" type=\"text/css\"><style>"+cssOverrides+"</style>"+com.quanetix.android.notes.Note.JQUERY_INCLUDE+"<script src='file:///android_asset/highlight.js' type='text/javascript'></script><script src='file:///android_asset/sections_index.js'" +
					" type='text/javascript'></script><script src='file:///android_asset/notes.js' type='text/javascript'></script>" +
					"<script src='file:///android_asset/notes_an.js' type='text/javascript'></script></head><body><div class=\"s\">"+allPages+"</div></body></html>";
			result = LoadResult.load_success;
		}
		return result;
	}
	@Override
	public String getHTML(){
		return sqlStyleRec!=null?sqlStyleRec.getHTML():html;
	}	
	@Override
	public int getCatCode() {
		return category!=null?category.getCatCode():-1;
	}
	/**
	 * Returns the blob of the first LCC resource whose ranges include id, in the order the store
	 * returns them, or null.
	 */
	private String getLCCResponse(Context context){
		ArrayList<ResourceRec> resRecs = new ArrayList<ResourceRec>();
		ResourceDB.getResourceDB(context).getResourcesByTypeExtra(context, "LCC", null, resRecs);
		for (ResourceRec resRec:resRecs){
			String range = resRec.getExtra();
			if (range != null){
				// The extra holds ranges such as "100-250,300-310"; each is checked and ends are
				// inclusive, so id 250 matches.
				if (range.length() > 1){
					String nums[] = range.split(",");
					for (String num : nums){
						int dashLoc = num.indexOf("-");
						if (dashLoc != -1){
							String ranges[] = num.trim().split("-");
							String lowerRange = ranges[0];
							String upperRange = ranges[1];
							int lowerRangeInt;
							int upperRangeInt;
							// A range whose ends don't parse as integers is skipped and the search
							// goes on.
							try{
							    lowerRangeInt = Integer.parseInt(lowerRange);
							    upperRangeInt = Integer.parseInt(upperRange);
							} catch(NumberFormatException e) {
							    continue;
							}
							if ((lowerRangeInt <= id) && (id <= upperRangeInt))
								return resRec.getBlobAsString();
						}
					}
				}
			}
		}
		return null;
	}
	@Override
	public boolean isSameAs(Record rec){
		boolean same = false;
		if (rec instanceof IndexRecord){
			IndexRecord ir = (IndexRecord)rec;
			// Outside dictionary mode the section is ignored, so one id with different sections
			// counts as the same record.
			if (dictionaryMode) // we can have same id with different section
				same = super.isSameAs(ir) && TextUtils.equals(ir.section, section);
			else same = super.isSameAs(ir);
		}
		return same;
	}
	@Override
	public String toString(){
		return super.toString()+" section:"+section;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order.
		super.writeToParcel(dest, flags);
		dest.writeString(section);
		dest.writeInt(isTransmissionsRec?1:0);
	}
	/**
	 * Makes the next call that needs loaded data run initialize again and recheck cross links.
	 */
	public void reset() {
		Log.i("jjj", "resetting IR");
		checkedCrosslinks = false;
		sqlStyleRec = null;
		loadResult = LoadResult.not_loaded;
	}

	@Override
	public void writeHTML(Context context) {
		// Overwrites the single fixed path SQLStyleRecord.WRITE_FILE, using the platform default
		// charset; IO errors are only printed.
		File newFile = new File (SQLStyleRecord.WRITE_FILE);
		try {
			newFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(newFile);
			try {
				fos.write(this.getHTML().getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
