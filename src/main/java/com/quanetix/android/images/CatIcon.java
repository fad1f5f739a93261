package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wraps up a drawable canonical icon for a ContentCategory.
 * <p>Internally this is instantiated as a BitmapDrawable.
 *
 */
public class CatIcon {
	private int androidResId = -1;
	private BitmapDrawable bd = null;
	/**
	 * Becomes false when a built-in fallback drawable had to be used because no category image
	 * exists.
	 */
	private boolean foundImage = true;
	private Activity activity;
	
	/**
	 * Create a CatIcon that is this int (i.e. resource number) of an Android icon.
	 */
	public CatIcon( int androidResId ) {
		this.androidResId = androidResId;
	}
	
	/**
	 * Create an Icon for a category.
	 * <p>Use the default icon if nothing else is available.
	 */
	public CatIcon(Activity activity, String catName, int resId, boolean large) {
        ResourceDB resDB = ResourceDB.getResourceDB(activity);
        ResourceRec rr = null;
		this.activity = activity;
		
        // Large icons try the "disc2" property, then "disc", then a CIM resource, then the generic
        // icon.
        if (large) {
        	byte[] imageBytes = ContentCategory.getPropertyBytes(activity,
					CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc2");
        	if (imageBytes == null)
        		imageBytes = ContentCategory.getPropertyBytes(activity, 
        				CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "disc");

        	if (imageBytes != null) {
        		bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
        	} else {
	            rr = resDB.getResourceByExtra(activity, catName, "CIM");
	            if (rr == null) {
	                bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.generic_cat_icon);
	                foundImage = false;
	            } else {
	                byte[] b = rr.getBlob();
	                bd = new BitmapDrawable(new ByteArrayInputStream(b));
	            }
        	}
        } else {

        	// Small icons try "icon108", "icon72", "icon", then resources by id, ACI, ICI and ICO,
        	// then the default icon.
        	byte[] imageBytes = ContentCategory.getPropertyBytes(activity, 
        			CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon108");
        	if (imageBytes != null) {
        		bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
        	} else {
        		imageBytes = ContentCategory.getPropertyBytes(activity, 
        				CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon72");
        		if (imageBytes != null) {
        			bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
        		} else {
        			imageBytes = ContentCategory.getPropertyBytes(activity, 
        					CategoriesDB.getCategoriesDB(activity).getCatCode(catName), "icon");
        			if (imageBytes != null) {
        				bd = new BitmapDrawable(new ByteArrayInputStream(imageBytes));
        			} else {
        				// Try various resource IDs.
				        if ( resId != -1 ) {
				        	rr = resDB.getResourceByID(activity, resId);
				        }
				        if ( rr == null ) {
				        	rr = resDB.getResourceByExtra(activity, catName, "ACI");
				        }
				        if ( rr == null ) {
				        	rr = resDB.getResourceByExtra(activity, catName, "ICI");
				        }
				        if ( rr == null ) {
				        	rr = resDB.getResourceByExtra(activity, catName, "ICO");
				        }
				        if ( rr == null ) {
				            bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.default_category_icon);
				            foundImage = false;
				        } else {
				            byte[] b = rr.getBlob();
				            bd = new BitmapDrawable(new ByteArrayInputStream(b));
				        }
        			}
        		}
        	}
        }
		// A zero-width drawable is treated as missing.
		if ( bd.getIntrinsicWidth() <= 0 ) {
			bd = null;
		}
	}
	
	/**
	 * Sets the ImageView Drawable to the value of the Icon.
	 * <p>Automatically detects the best way to do this given state.
	 */
	public boolean setImageViewImage(ImageView iv) {
    	// An Android resource id takes precedence over any decoded bitmap.
    	if ( androidResId != -1 ) {
    		iv.setImageResource(androidResId);
    	} else 	if ( bd != null ) {
        	iv.setImageDrawable(bd);
    	} else {
    		// The drawable was discarded for having zero width; use the default icon
            iv.setImageResource(R.drawable.default_category_icon);
    	}   
		// Reports whether a real category image was found, so a caller can retry with another
		// resource id.
		return foundImage;
	}
	
	/**
	 * Given a collection of Resources and a desired maximum number of pixels wide,
	 * get the byte blob from the Resource that's best matched to this spec.
	 */
	public static byte[] getImageBlobForDesiredWidth(Activity activity, ArrayList<ResourceRec> rrs, int desiredWidth) {
		float screenDensityX = UBActivity.getScreenDensityX(activity);
		// Width is measured in inches at 160 dpi. A desiredWidth of 320 means 2 inches.
		float desiredInches = desiredWidth / 160f;
		SortedMap<Float, ResourceRec> acbRRMap = new TreeMap<Float, ResourceRec>();
		if ( rrs.size() > 0 ) {
	        for (ResourceRec acbRR : rrs) {
	        	byte[] blob = acbRR.getBlob();
	        	Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
	        	// Images of equal physical width share a key, so the later one replaces the
	        	// earlier.
	        	acbRRMap.put( (bmp.getWidth()/screenDensityX), acbRR );
	        }
		}
		Float k = -1f;
		boolean atLeastOneWillFit = true;
		Set<Float> keys = acbRRMap.keySet();
		for(Iterator<Float> i=keys.iterator(); i.hasNext(); ) {
			float kInI = i.next();
			// Keys ascend, so this keeps the widest image not wider than desired. If even the
			// narrowest is too wide, null is returned.
			if ( kInI > desiredInches ) {
				if ( k == -1 ) {
					atLeastOneWillFit = false;
					k = kInI;
				}
				break;
			} else {
				k = kInI;
			}
		}
		// With an empty list k stays -1 and null is returned.
		return  ( atLeastOneWillFit && k != -1 ) ? acbRRMap.get(k).getBlob() : null;
	}

	public Drawable getBd() {
		Bitmap b = bd.getBitmap();
		float scale = activity.getResources().getDisplayMetrics().density;
		// Scales to a 150 dp square. At density 2.0 that is 300 by 300 pixels.
		int dip = (int)(150 * scale + 0.5f);
		Bitmap br = Bitmap.createScaledBitmap(b, dip, dip, false);
		Drawable image = new BitmapDrawable(br);
		return image;
	}
	
}
