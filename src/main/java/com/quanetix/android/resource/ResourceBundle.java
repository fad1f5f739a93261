package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.videos.ContentVideo;
import com.quanetix.android.videos.SQLStyleVideo;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/** A bundle of resources loaded from a single resource record. */
public class ResourceBundle {

  private int id;
  private String extra;
  private String type;

  //-------------------------------------------------------------------------
  // ContentQuery results.

  private Hashtable<String, Object> bundleMap = new Hashtable<String, Object>();
  private boolean error;

  //-------------------------------------------------------------------------
  // Cache.

  private Hashtable<String, ContentImage> imagecache = new Hashtable<String, ContentImage>();
  private Hashtable<String, ContentVideo> videoCache = new Hashtable<String, ContentVideo>();
  /**
   * Only one bundle is held at a time. Asking for a different ID, or a different extra or type,
   * replaces it. The replaced bundle's image and video caches go with it.
   */
  private static ResourceBundle instance = null;

  /** Gets a resource bundle by its resource ID. */
  private ResourceBundle(Context context, int _id) {
    id = _id;
    extra = null;
    type = null;
    ResourceDB resDB = ResourceDB.getResourceDB(context);
    ResourceRec rec = resDB.getResourceByID(context, _id);
    init(context, rec);
  }

  /** Gets a resource bundle by its resource extra. */
  private ResourceBundle(Context context, String e, String t) {
    id = 0;
    extra = e;
    type = t;
    ResourceDB resDB = ResourceDB.getResourceDB(context);
    ResourceRec rec = resDB.getResourceByExtra(context, extra, type);
    init(context, rec);
  }

  /** Return the cached resource bundle, loading it from the resource database if the ID changed. */
  public static ResourceBundle getResourceBundle(Context context, int id) {
    // Compares against the record's own ID, which init() stores. A bundle built from an extra
    // therefore only matches by ID if its record was found.
    if (instance != null && instance.getID() != id) {  // bundle must have changed
      instance = null;  // release the old bundle before constructing the new
    }
    if (instance == null) {  // no previous resource loaded
      instance = new ResourceBundle(context, id);
    }
    return instance;
  }

  /** Return the cached resource bundle, loading it from the resource database if the extra or type changed. */
  public static ResourceBundle getResourceBundle(Context context, String extra, String type) {
    // Both extra and type have equals() called on them, so they must be non-null whenever a bundle
    // is already held.
    if (instance != null  &&
        (!extra.equals(instance.getExtra())  ||  !type.equals(instance.getType()))) {  // bundle must have changed
      instance = null;  // release the old bundle before constructing the new
    }
    if (instance == null) {  // no previous resource loaded
      instance = new ResourceBundle(context, extra, type);
    }
    return instance;
  }

  public int	getID() {return id;}
  private String	getExtra() {return extra;}
  private String	getType() {return type;}


  //------------------------------------------------------------------------------
  // Data types for resource entries.

  private final static int CQ_HTML  = 1;
  private final static int CQ_XML   = 2;
  private final static int CQ_BITMAP = 3;
  private final static int CQ_JPEG  = 4;
  private final static int CQ_GIF   = 5;
  private final static int CQ_PNG   = 13;
  private final static int CQ_PROP	= 14;
  private final static int CQ_TIF	= 15;
  private final static int CQ_CSS   = 16;
  private final static int CQ_MP4   = 17;

  private enum DataType{
    NONE,
    HTML,
    XML,
    BMP,
    JPEG,
    GIF,
    PNG,
    PROP,
    TIF,
    CSS,
    MP4
  };

  private DataType getDataType(int dataTypeValue){
    DataType type;

    switch(dataTypeValue){
      case CQ_HTML: type = DataType.HTML; break;
      case CQ_XML: type = DataType.XML; break;
      case CQ_BITMAP: type = DataType.BMP; break;
      case CQ_JPEG: type = DataType.JPEG; break;
      case CQ_GIF: type = DataType.GIF; break;
      case CQ_PNG: type = DataType.PNG; break;
      case CQ_PROP: type = DataType.PROP; break;
      case CQ_TIF: type = DataType.TIF; break;
      case CQ_CSS: type = DataType.CSS; break;
      case CQ_MP4: type = DataType.MP4; break;
      default: type = DataType.NONE ;break;
    }

    return type;
  }

  /**
   * Metadata about where the data for a bundled image or video is stored.
   */
  class ResourceBundleRec{
    public int file;
    public int offset;
    public int size;
    public DataType type;

    ResourceBundleRec(int file, int offset, int size, DataType type){
      this.file = file;
      this.offset = offset;
      this.size = size;
      this.type = type;
    }
  }

  //------------------------------------------------------------------------------
  // Constructors and initialization code.

  /** Parse the given resource record into the bundle map. */
  private void init(Context context, ResourceRec rec) {
    error = true;
    if (rec != null) {
      error = false;
      byte[] data = rec.getBlob();
      // The record's ID becomes the base for the "id + fileOffset" lookups of data stored in
      // following records.
      id = rec.getIDasInt();

      int point = 0;
      // Header layout: byte 0 is the version and bytes 1 to 4 are the entry count. Versions above
      // 1 carry one more header byte, which is skipped.
      int version = data[point];
      point++;

      int recCount;
      recCount = PalmHelper.getInt(data[point], data[2], data[3], data[4]); point += 4;

      if (version > 1) {
        point++;
      }

      ResourceDB resDB = ResourceDB.getResourceDB(context);

      ResourceRec tmpRec = null;
      for (int n = 0; n < recCount; n++) {
        int offset, size;
        int fileOffset;
        DataType dataType;
        String resName;
        char c;

        // Each entry holds, in order: a 2-byte offset, a 2-byte type, a 2-byte size, a 1-byte file
        // offset (version > 1 only), and a zero-terminated name.
        offset = PalmHelper.getShort(data[point], data[point + 1]); point += 2;
        dataType = getDataType(PalmHelper.getShort(data[point], data[point + 1])); point += 2;
        size = PalmHelper.getShort(data[point], data[point + 1]); point += 2;

        fileOffset = 0;
        if (version > 1) {
          // Masked to 0..255 so the byte never adds a negative amount to the record ID.
          fileOffset = ((int) data[point]) & 0xff;
          point++;
        }
        resName = "";
        // Each name byte becomes one char. The terminating zero is stepped over after the loop.
        while ((c = (char) data[point]) != 0) {
          resName += c;
          point++;
        }
        point++;

        // Entries without a known type are treated as CSS when their file
        //  extension is "css".
        String extension = resName.substring(resName.lastIndexOf('.') + 1);
        if (dataType == DataType.NONE && extension.compareTo("css") == 0){
          dataType = DataType.CSS;
        }

        String str = null;
        byte[] infile = null;
        // Image and video entries only record where their data lives;
        // text and property entries are read now, possibly from a
        // following resource record (id + fileOffset).
        switch (dataType) {
          case BMP:
          case GIF:
          case JPEG:
          case PNG:
          case TIF:
          case MP4:
            // Only the location is stored. For example, with id 500 and fileOffset 2 the data is
            // at offset/size in record 502.
            ResourceBundleRec rbc = new ResourceBundleRec(id+fileOffset, offset, size, dataType);
            bundleMap.put(resName, rbc);
            break;
          case HTML:
          case XML:
          case CSS:
            if (fileOffset != 0){
              // tmpRec keeps the last following record that was loaded. Consecutive entries stored
              // in the same record then fetch it only once.
              if (tmpRec != null) {
                if (tmpRec.getIDasInt() == id + fileOffset) {
                  infile = tmpRec.getBlob();
                }
                else {
                  tmpRec = null;
                }
              }
              if (tmpRec == null){
                tmpRec = resDB.getResourceByID(context, id+fileOffset);
                if (tmpRec == null) {
                  error = true;
                  break;
                }
                infile = tmpRec.getBlob();
              }
            }
            if (infile == null) {
              // When the text is inside this record, the stored size bounds the read. When it
              // comes from another record, only the offset is passed.
              str = PalmHelper.getString(data, offset, size);
              bundleMap.put(resName, str);
              break;
            }
            str = PalmHelper.getString(infile, offset);
            bundleMap.put(resName, str);
            break;
          case PROP:
            if (fileOffset != 0) {
              if (tmpRec != null) {
                if (tmpRec.getIDasInt() == id + fileOffset) {
                  infile = tmpRec.getBlob();
                }
                else {
                  tmpRec = null;
                }
              }
              if (tmpRec == null) {
                tmpRec = resDB.getResourceByID(context, id+fileOffset);
                if (tmpRec == null) {
                  error = true;
                  break;
                }
                infile = tmpRec.getBlob();
              }
            }
            Properties map = new Properties();
            if (infile != null){
              str = PalmHelper.getString(infile, offset);
            }
            else{
              str = PalmHelper.getString(data, offset);
            }
            // Lines are split on newlines. Lines starting with '#' or containing no '=' are
            // ignored. The key is used as-is, but the value is trimmed. A repeated key keeps its
            // last value.
            StringTokenizer pt = new StringTokenizer(str, "\n");

            while (pt.hasMoreTokens()) {
              str = pt.nextToken();
              if (!str.startsWith("#")) {
                int estart = str.indexOf('=');
                if (estart != -1) {
                  String key = str.substring(0, estart);
                  String value = str.substring(estart+1, str.length()).trim();
                  map.put(key, value);
                }
              }
            }
            bundleMap.put(resName, map);
            break;
          default: break;
        }
      }
    }
  }

  /** Return true if there was a problem loading this resource bundle. */
  public boolean hadError() { return error; }

  //------------------------------------------------------------------------------
  // Property accesser functions.

  /** Return an object based on name. */
  public Object get(String name) { return bundleMap.get(name); }

  /** Return a string based on name. */
  public String getString(String name) {
    // Throws ClassCastException if the name maps to an image, video or property entry rather than
    // text.
    return bundleMap.containsKey(name) ? (String) bundleMap.get(name) : null; }

  /**
   * Get a content image from its file name.
   * @param context
   * @param imgNamePrefix	"cat" for a category image stored in the database; anything else looks the image up in this bundle.
   * @param code		The category code used for database images.
   * @param name		The name of the image being fetched.
   * @param nullStuff_sb	An empty StringBuilder object that receives the reason when no image could be
   *     						created. null means ignore this param.
   */
  public ContentImage createImage(Context context, String imgNamePrefix, String code, 
      String name, StringBuilder nullStuff_sb) {
    ContentImage cImage = null;
    String tmpImgName = null;
    String typedTmpImgName = null;

    // The cache is keyed by the requested name, and category images also by their code. An image
    // found under a substitute extension is cached under the name that was asked for.
    String cacheKey = "cat".equals(imgNamePrefix) ? "cat:" + code + ":" + name : name;
    if(imagecache.containsKey(cacheKey)){
      cImage = imagecache.get(cacheKey);
    }
    else{
      // imgNamePrefix must be non-null. Database images skip the bundle lookup entirely.
      if(imgNamePrefix.equals("cat")) {
        cImage = new SQLStyleImage(context, code, name);
      } else {
        ResourceBundleRec bundle = null;
        int lastDotLoc = -1;
        if(name != null) {
          bundle = (ResourceBundleRec)bundleMap.get(name);  // get the image from the file name
          lastDotLoc = name.lastIndexOf('.');
        }
        if (lastDotLoc != -1) {
          tmpImgName = name;
          typedTmpImgName = name;
          if (bundle == null) {
            bundle = (ResourceBundleRec)bundleMap.get(tmpImgName);  // get the image from the file name
            if(bundle == null) {
              // For example, if "fig.png" is absent, this tries fig.jpg, fig.gif, fig.jpeg,
              // fig.png and fig.tif in that order, and the first hit wins.
              tmpImgName = name.substring(0, lastDotLoc+1);
              // TODO: Types should be handled based on the type of selection
              // (e.g. if the link was to replace a jpg, it should only replace with a jpg)
              typedTmpImgName = tmpImgName+"jpg";  // now try the same name with other image extensions
              bundle = (ResourceBundleRec)bundleMap.get(typedTmpImgName);
              if(bundle == null) {
                typedTmpImgName = tmpImgName+"gif";
                bundle = (ResourceBundleRec)bundleMap.get(typedTmpImgName);
                if(bundle == null) {
                  typedTmpImgName = tmpImgName+"jpeg";
                  bundle = (ResourceBundleRec)bundleMap.get(typedTmpImgName);
                  if(bundle == null) {
                    typedTmpImgName = tmpImgName+"png";
                    bundle = (ResourceBundleRec)bundleMap.get(typedTmpImgName);
                    if(bundle == null) {
                      typedTmpImgName = tmpImgName+"tif";
                      bundle = (ResourceBundleRec)bundleMap.get(typedTmpImgName);
                    }
                  }
                }
              }
            }
          }
          if (bundle != null) {
            try {
              int offset = bundle.offset;
              int size = bundle.size;
              // The image key carries the data's record ID, e.g. "502-fig.jpg". Names that are
              // equal but come from different records therefore stay distinct.
              cImage = new BundleImage(context, bundle.file + "-" + typedTmpImgName, bundle.file, size, offset);
            }
            catch (Exception e) {
              Log.e("ub", "ResourceBundle.getImage e: "+e);
              if (nullStuff_sb != null) {
                nullStuff_sb.append("Could not create image: " + e);
              }
            }
          } 
          else if (nullStuff_sb != null) {
            // The reason depends on whether this bundle's own record can still be found.
            ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, id);
            if (rec == null) {
              nullStuff_sb.append("Resource for image does not exist.  Please update your content.");

            }
            else {
              nullStuff_sb.append("Null image resource record");
            }
          }
        } else if (nullStuff_sb != null) { // i.e., lastDotLoc == -1
          // A name with no dot, or a null name, ends up here without any lookup.
          nullStuff_sb.append("Invalid file name: " + name);
        }
      }
      if(cImage != null)
        imagecache.put(cacheKey, cImage);;
    }
    return cImage;
  }

  /** Create a ContentImage for an icon as opposed to an image for an overview or topic node.
   * @param context
   * @param catName is the text name of the category (node) for which we want the icon. */
  public ContentImage createCatIconContentImage(Context context, String catName,
      int catCodeInt, StringBuilder nullStuff_sb) {
    ContentImage cImage = null;

    // The cache key for category 7 is "7-caticon". The "icon72" property is tried before "icon".
    String catCodeString = "" + catCodeInt;
    String name = catCodeString + "-" + "caticon";

    if(imagecache.containsKey(name)){
      cImage = imagecache.get(name);
    }
    else{
      //TODO: cache results of this lookup for getting the byte array to check them as if they were part of a resource bundle
      byte[] imageBytes = ContentCategory.getPropertyBytes(
          context, 
          CategoriesDB.getCategoriesDB(context).getCatCode(catName), 
          "icon72");

      if(imageBytes == null){
        imageBytes = ContentCategory.getPropertyBytes(
            context, 
            CategoriesDB.getCategoriesDB(context).getCatCode(catName), 
            "icon");
      }

      if(imageBytes != null){
        cImage = new SQLStyleImage(context, catCodeString, "caticon", imageBytes);
      }

      if(cImage != null)
        imagecache.put(name, cImage);
    }
    return cImage;
  }

  /**
   * Get a content video from the cache;
   * create it if there isn't one yet.

   * @param context
   * @param name The name of the video being fetched.
   * @param reasonForNullVideo_sb Not used.
   */
  public ContentVideo createVideo(Context context, String videoNamePrefix, String code, String name,
      StringBuilder reasonForNullVideo_sb) {
    ContentVideo cVideo = null;

    if(videoCache.containsKey(name)) {
      cVideo = videoCache.get(name);
    }
    else {
      // A constructor never returns null, so the first request for a name always fills the cache.
      cVideo = new SQLStyleVideo(context, code, name);
      if (cVideo != null) {
        videoCache.put(name, cVideo);
      }
    }
    return cVideo;
  }

  /** Returns an HTML error message naming the 3 elements of the image link; the reason is
   * appended only if "reasonForNullImage" is not empty. */
  public static String getImageErrorMessage(String[] imgLinkInfo, StringBuilder reasonForNullImage) {
    // imgLinkInfo needs at least three elements, and reasonForNullImage must be non-null.
    String s = "<font color=\"red\" size=\"2\">Image not found: "
      + (imgLinkInfo[0] == null ? "null" : imgLinkInfo[0]) + ":"
      + (imgLinkInfo[1] == null ? "null" : imgLinkInfo[1]) + ":"
      + (imgLinkInfo[2] == null ? "null" : imgLinkInfo[2])
      + (reasonForNullImage.length() == 0 ? "" : "<br>reason: " + reasonForNullImage) + "</font>";
    return s;
  }

  /** Drops the held bundle, so the next request reads res.db again (after a sync). */
  public static void resetInstance() {
    instance = null;
  }

  /** Clear the image cache. */
  public static void clearImageCache() {
    // Only the currently held bundle is affected. Replaced bundles already dropped their caches.
    if (instance != null  &&  instance.imagecache != null) {
      instance.imagecache.clear();
    }
  }

  /** Clear the video cache if it exists. */
  public static void clearVideoCache() {
    if (instance != null  &&  instance.videoCache != null) {
      instance.videoCache.clear();
    }
  }
}
