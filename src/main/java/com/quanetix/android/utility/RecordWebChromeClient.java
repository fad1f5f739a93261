/*
 * Treats each JavaScript alert from a record page as a command rather than a dialog. The message's
 * prefix or embedded keyword selects a branch; most branches parse a JSON payload and pass the
 * result to one of the handlers given to the constructor, while others write to the clipboard or
 * open a notes dialog. JSON errors are logged, and the alert is then confirmed and reported
 * handled, so no native alert appears. The note selection is kept in fields between the "ubnote:"
 * alert and the dialog's later callback.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWebChromeClient extends WebChromeClient {
	
	private Activity activity;
	RecordViewClient rvc;
	private Handler updateSectionsIndexHandler;
	private Handler notesHandler;
	private Handler glimpseDialogHandler;
	private Handler fulltextSearchHandler;
	private NotesView nv;
	private String startLocation;
	private int selectedLength;
	private final String TAG = "RecordWebChromeClient";
	
	public RecordWebChromeClient(Activity activity, RecordViewClient rvc,
								Handler updateSectionsIndexHandler,
								Handler notesHandler,
								Handler glimpseDialogHandler,
								Handler fulltextSearchHandler) {
		super();
		this.activity = activity;
		this.rvc = rvc;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.notesHandler = notesHandler;
		this.glimpseDialogHandler = glimpseDialogHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		/*
		 * Javascript alerts must be overridden in order to process algorithms
		 * and update the section array.
		 */
		try {
			// The first three tests use contains and the rest use startsWith, so order matters: a
			// "ubglimpse:" or "ubnote:" payload whose text includes "ubjs:", "fts:" or
			// "sectionindex" is taken by an earlier branch instead.
			if (message.contains("ubjs:")) {
				RecPopupViews.displayAlgorithmDialog(message, rvc,view);
				
			} else if(message.contains("fts:")) {
				// Only a leading "fts:" is removed, so "fts:heart" becomes "heart", while a
				// message with "fts:" further in passes through unchanged.
				String s = message.replaceFirst("^fts:", "");
				Message msg = new Message();
				msg.obj = s;
				msg.setTarget(fulltextSearchHandler);
				msg.sendToTarget();
				result.confirm();

			} else if (message.contains("sectionindex")) {
				// The whole message must be JSON here, for example {"sectionindex":"3"}, which
				// sends "3" to the section index handler.
				JSONObject rec = new JSONObject(message);
				String section = rec.getString("sectionindex");
				Message msg = new Message();
				msg.obj = section;
				msg.setTarget(updateSectionsIndexHandler);
				msg.sendToTarget();
				result.confirm();
			} else if (message.startsWith("ubglimpse:")) {
				String s = message.substring("ubglimpse:".length());
				JSONObject jsonObj = new JSONObject(s);
				String text = jsonObj.getString("text");
				int length = 0;
				// The glimpse text is cut to at most 50 characters, and never past the end of the
				// text.
				if (jsonObj.getInt("length") > 50) {
					length = 50;
				} else {
					length = jsonObj.getInt("length");
				}
				// Nothing is sent when the handler is null or the reported length is zero or
				// negative.
				if ((glimpseDialogHandler != null) && (length > 0)) {
					Message msg = new Message();
					msg.obj = text.substring(0, Math.min(length, text.length()));
					glimpseDialogHandler.sendMessage(msg);
				}
			} else if (message.startsWith("ubcopy:")) {
				String s = message.substring("ubcopy:".length());
				JSONObject jsonObj = new JSONObject(s);
				String textToCopy = jsonObj.getString("text");
				// The payload's "text" field replaces the primary clip as plain text.
				ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("record plain text", textToCopy);
				cm.setPrimaryClip(clipData);
			} else if (message.startsWith("ubnote:")) {
					String s = message.substring("ubnote:".length());
					JSONObject jsonObj = new JSONObject(s);
					// These fields outlive this call because the dialog callback reads them later
					// to set the new note's position; a second "ubnote:" alert before that
					// callback overwrites them.
					startLocation = jsonObj.getString("text");
					selectedLength = jsonObj.getInt("length");
	                // A zero-length selection opens no dialog.
	                if(selectedLength!=0) {
	                    Handler noteModalHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                               boolean okStatus = false;
                               // What 0 closes the dialog, 1 closes it and forwards the note,
                               // stamped with the stored selection, to notesHandler as what 1, and
                               // 2 is only marked handled; any other code returns false.
                               switch (msg.what){
	                                case 0:
	                                    okStatus = true;
	                                    nv.closeNotesDialog();
	                                    break;
	                                case 1:
	                                    okStatus = true;
	                                    nv.closeNotesDialog();
	                                    Message m = new Message();
	                                    m.what = 1;
	                                    Note newNote = (Note) msg.obj;
	                                    newNote.setStartLocation(startLocation);
	                                    newNote.setLength(selectedLength);
	                                    m.obj = newNote;
	                                    m.setTarget(notesHandler);
	                                    m.sendToTarget();
	                                    break;
	                                case 2:
                                        okStatus = true;
                                        break;
                               }
	                           return okStatus;
                            }	                           
	                    });
	                    // Kept in a field so the callback above can close this dialog.
	                    nv = new NotesView(activity, noteModalHandler, new Note());
	                    nv.showNotesDialog(nv);
	                }
			}
		} catch (JSONException e) {
			// On a JSON error, any branch still sends nothing, and control falls through to the
			// final confirm.
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		result.confirm();
		return true;
	}

}
