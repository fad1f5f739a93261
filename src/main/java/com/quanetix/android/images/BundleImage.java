/*
 * Extracts an image embedded in a resource blob into a cached file under the temporary data
 * directory. It also offers helpers for parsing ap: image and video URLs. The constructor writes
 * the file only when it is not there yet, so later instances with the same file name reuse it, and
 * deleteImagesDir clears that cache.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleImage extends ContentImage {

	
	public BundleImage( Context context, String fileName, int fileNum, int size, int offset ) 
		throws NullPointerException, IOException {
		try {
			this.fileName = fileName;
			File appDir = new File(UBActivity.getDataTempDir(context));
			File file = new File(appDir, "images/" + fileName);
			fileUri = Uri.fromFile(file);
			// An existing file is reused as is, without comparing it to the resource.
			if (!file.exists()) {
				ResourceDB resDB = ResourceDB.getResourceDB(context);
				ResourceRec rec = resDB.getResourceByID(context, fileNum);
				if ( rec == null ) throw new NullPointerException("Resource ID "+fileNum+" could not be found.");
				File imageDir = new File(appDir, "images/");
				imageDir.mkdirs();
				File nomedia = new File(imageDir, ".nomedia");		// tell Android not to check these for media
				nomedia.createNewFile();
				byte[] data = new byte[size];		// copy image data into separate byte array to write to file
				// The image occupies bytes offset to offset+size-1 of the blob; if that range runs
				// past the blob's end, arraycopy throws IndexOutOfBoundsException.
				System.arraycopy(rec.getBlob(), offset, data, 0, size);
				// Writing to a .tmp file and then renaming it means a partly written image never
				// sits under the final name, so the exists() check above sees only complete files.
				File tmp = new File(file.getPath() + ".tmp");
				FileOutputStream fos;
				fos = new FileOutputStream(tmp);
				try {
					fos.write(data);
				    fos.flush();
				} finally {
				    fos.close();
				}
				if (!tmp.renameTo(file)) throw new IOException("Could not store image "+fileName);
			}
		} catch (IOException ioe) {
			Log.e("ub", "new Image: "+ioe);
			throw ioe;
		}
	}

	/**
	 * Check that URL is properly formed for ap: images. 
	 */
	public static boolean isProperImageUrl( String url ) {
		// True only for exactly two colons, as in "ap:img:42"; split drops trailing empty parts,
		// so "ap:img:" gives two parts and fails.
		String[] result = url.split(":");
		return ( result.length == 3 );
	}
	
    public static String[] processImageUrl( String url ) {
    	// Splits on colons and cuts the last part at its first slash: "ap:img:42/photo.png" gives
    	// ap, img and 42.
    	String[] result = url.split(":");
    	if (result != null) {
	    	int lastStr = result.length - 1;
	    	int slashLoc = result[lastStr].indexOf('/');
	    	if (slashLoc != -1) {	// there is a slash
	    		result[lastStr] = result[lastStr].substring(0, slashLoc);
	    	}
    	}
    	return result;
    }
    
    public static String[] processVideoUrl( String url ) {
    	String[] result = url.split(":");
    	if (result != null) {
	    	int lastStr = result.length - 1;
	    	int slashLoc = result[lastStr].indexOf('/');
	    	if (slashLoc != -1) {	// there is a slash
	    		result[lastStr] = result[lastStr].substring(0, slashLoc);
	    	}
    	}
    	return result;
    }
    
    public static void deleteImagesDir(Context context) {
		File appDir = new File(UBActivity.getDataTempDir(context));
		File imageDir = new File(appDir, "images/");
		UBActivity.deleteDir(imageDir);
    }
	
}
