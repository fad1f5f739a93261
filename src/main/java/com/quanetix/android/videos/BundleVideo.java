/*
 * Turns part of a stored resource into a cached video file. The constructor copies a slice of a
 * resource record's blob into a file under the temp data directory's video subdirectory, unless
 * that file already exists. It also records the file's Uri for the accessors in ContentVideo.
 * Static helpers check and split colon-separated video URLs and remove the whole cached video
 * directory.
 */
package com.quanetix.android.videos;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleVideo extends ContentVideo {
	
	public BundleVideo(Context context, String fileName, int fileID, int length, int offset) 
			throws NullPointerException, IOException {
		
		try { 
			this.fileName = fileName;

			File dir = new File(UBActivity.getDataTempDir(context));
			// VIDEO_DIR_NAME is prefixed to the name, so "a.mp4" lands in the "videos/" subfolder
			// of the temp dir; an existing file is reused without touching the resource database.
			File videoFile = new File(dir, VIDEO_DIR_NAME + fileName);	
		
			// fileUri is set before the file is written, so it holds a value even when the write
			// later fails and the exception propagates.
			fileUri = Uri.fromFile(videoFile);
			
			if (!videoFile.exists()) {
				ResourceRec rr = 
					ResourceDB.getResourceDB(context).getResourceByID(context, fileID);
				
				if (rr == null)
					throw(new NullPointerException("Resource ID " + fileID + " could not be found."));
				
				// write the video file in the local dir
				File d2 = new File(dir, VIDEO_DIR_NAME);
				d2.mkdirs();
				
				byte[] video = new byte[length];
				// Copies blob bytes offset to offset+length-1; for example, offset 100 and length
				// 50 copy blob[100..149]. A slice that does not fit makes arraycopy throw, and
				// that is not caught here.
				System.arraycopy(rr.getBlob(), offset, video, 0, length);
				
				FileOutputStream fos = new FileOutputStream(videoFile);
				// On success the stream is already closed. If write or flush throws, the finally
				// block closes it and deletes the partial file.
				boolean written = false;
				try {
					fos.write(video);
					fos.flush();
					fos.close();
					written = true;
				} finally {
					if (!written) {
						try { fos.close(); } catch (IOException ignored) { }
						videoFile.delete();
					}
				}
			}
			
		} catch (IOException e) {
			Log.e("ub", "new video: " + e);
			throw e;
		}
	}
	
	public static boolean isProperVideoUrl(String urlPath) {
		String[] parsed = urlPath.split(":");
		// Only counts colon-separated pieces: "video:30708:29016" gives 3, while "video:1:" gives
		// 2 because split drops a trailing empty piece.
		return (parsed.length == 3);
	}
	
	public static String[] processVideoUrl(String oldPath) {
		String[] parsed = oldPath.split(":"); // video:30708:29016
		
		if (parsed != null) {
			int last = parsed.length - 1;
			
			// Drops everything from the first slash in the last piece, so "video:30708:29016/x"
			// yields {"video", "30708", "29016"}.
			int slashLoc = parsed[last].indexOf('/');
			if (slashLoc != -1) 
				parsed[last] = parsed[last].substring(0, slashLoc);
		}
		
		return parsed;
	}
	
	
	public static void deleteVideoDir(Context context) {
		File dir = new File(UBActivity.getDataTempDir(context));
		File videoDir = new File(dir, VIDEO_DIR_NAME);
		UBActivity.deleteDir(videoDir);
	}
}
