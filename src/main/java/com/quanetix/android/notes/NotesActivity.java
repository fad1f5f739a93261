/*
 * Hosts the notes screen in one of two modes picked from intent extras: a list of the notes saved
 * for one record code, or an editor for a new note. In list mode a Handler is passed to the list
 * adapter so the adapter can ask the view to lay out its columns again. A static factory builds a
 * Handler that other screens use to confirm and delete a note sent to it as a message. Closing the
 * screen always sets a result code and hides the soft keyboard first.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity {
	
	private boolean notesList = false;
	private boolean notesEdit = false;
	private NotesListView nlv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setupActionBar();
		Bundle bundle  = getIntent().getExtras();
		if (bundle != null) {
		  // Each mode is chosen by whether its key is present, not by its value; with no extras
		  // neither mode is set.
		  notesList = (bundle.get(IntentExtraField.notes_list.name()) != null);
		  notesEdit = (bundle.get(IntentExtraField.notes_edit.name()) != null);
		}
		// List mode wins when both keys are present; with neither, no content view is set.
		if (notesList) {
		  
		  String strRecordCode = (String)bundle.get(IntentExtraField.notes_record.name());
		  // The record code arrives as a string; a non-numeric value throws NumberFormatException
		  // here.
		  int recordCode = Integer.parseInt(strRecordCode);
		  
		  NotesDB ndb = new NotesDB(this);
		  

      NotesListAdapter nla = new NotesListAdapter(this, ndb.getNotesListByCode(this, recordCode), refreshNotesListView);
      
      // nlv is kept so refreshNotesListView can reach the view later.
      nlv = new NotesListView(this, this, nla);
			setContentView(nlv);
		} else if (notesEdit) {
		  NotesView nv = new NotesView(this, new Handler(), new Note());
      
      setContentView(nv);
		}
	}
	
	
	@Override
  public void onStart () {
    super.onStart();
    UBAndroid uba = (UBAndroid) this.getApplication();
    uba.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.notes_view, "", this.getClass().getSimpleName(), "");
  }


  @Override
	public void finish() {
    // The result is set before super.finish so the caller receives it.
    setResult(7);
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard an open editor may have shown, which could otherwise stay up after the
    // screen closes.
    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    super.finish();
	}
	
	
	/**
	 * Setup action bar visuals and behavior
	 */
	private void setupActionBar() {
		getSupportActionBar().setIcon(R.drawable.notes_category_icon);
		getSupportActionBar().setTitle(R.string.notes_category_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// nothing here
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The up arrow enabled in setupActionBar closes the screen the same way back does.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	Handler refreshNotesListView = new Handler (new android.os.Handler.Callback() {
    
    @Override
    public boolean handleMessage(Message msg) {
      // Every message, whatever its content, re-lays out the list; nlv exists only in list mode.
      nlv.setColumns();
      return true;
    }
  });

	public static Handler getNotesPopupDialogHandler(final Activity activity,
      final FavsAndHistoryView fahfv, final Handler postHandler) {
    return new Handler(new android.os.Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        // The message object must be a Note; a null object shows nothing.
        final Note n = (Note) msg.obj;
        if (n != null) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          String removeMessage = activity.getString(R.string.remove_note_msg_1)
              + n.getTitle() + activity.getString(R.string.remove_note_msg_2_default);
          builder.setMessage(removeMessage);
          builder.setPositiveButton(
              activity.getString(R.string.yes),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (n != null) {
                    NotesDB ndb = new NotesDB(activity);
                    // After the row is removed the favorites and history view reloads its notes so
                    // the deleted one disappears.
                    ndb.removeNote(n);
                    fahfv.refreshNotes();
                  }
                }
              });
          builder.setNegativeButton(activity.getString(R.string.no),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          builder.create().show();
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
      }
    });
  }
}
