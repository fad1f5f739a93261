/*
 * Reads a cached image named by fileName from the temp data dir's "images/" folder and decodes it
 * into a BitmapDrawable, which setImageView then shows. The whole file is loaded into one buffer
 * before decoding. fileName must be set before either method is called.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base for images cached as files; subclasses set fileName and fileUri in their constructors.
 */
public abstract class ContentImage {
	
	final static String IMAGE_DIR_NAME = "images/";
	
	protected String fileName = null;
	protected Uri fileUri= null;

	public BitmapDrawable getBitmapDrawable(Context context) throws IOException, NullPointerException {
	
			// check to see if image is in the cache
		File dir = new File(UBActivity.getDataTempDir(context) + IMAGE_DIR_NAME);
		File imageFile = new File(dir, fileName);
		
		BitmapDrawable bd = null;
		
		// A file that is not in the cache gives null rather than an error.
		if (imageFile.exists()) {
			FileInputStream fis = new FileInputStream(imageFile);
			int len = (int)imageFile.length();
	        byte[] buf = new byte[len];
	         
	        try {
	        	fis.read(buf);
	        } finally {
	        	fis.close();
	        }
	        
	        Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, len);
	        // decodeByteArray returns null for bytes it cannot decode, and this surfaces as a
	        // NullPointerException naming the file.
	        if (bm == null)  
	        	throw new NullPointerException("Could not decode image " + fileName);
	            
	        bd = new BitmapDrawable(context.getResources(), bm);
		} 
		
 		return bd;
	}
	
	public String getFullFileName(Context context) {
		return fileUri.toString();
	}

	public boolean setImageView(ImageView iv) {

		BitmapDrawable bd = null;
		// A read or decode failure leaves bd null, so the view keeps its current drawable and
		// false is returned.
		try {
			bd = getBitmapDrawable(iv.getContext());			
		} catch (NullPointerException  npe) {
		} catch (IOException ioe) {
		}
		
		if (bd != null) {
			iv.setImageDrawable(bd);
			return true;
		}
		else {
			return false;
		}
	}
	
	public Uri getFileUri() {
		return fileUri;
	}
}
