/*
 * Builds the editing panel for one note and shows it in a dialog, reporting the outcome to a
 * handler as ACTION_SAVE or ACTION_DELETE with the note as obj. The colour buttons change the
 * passed Note object at once. The colour it had on opening is kept so that Cancel, back or an
 * outside touch can put it back. The caller constructs the view and then passes it to
 * showNotesDialog, and closeNotesDialog hides the keyboard and dismisses that dialog. Read-only
 * notes show their text without focus, with the delete, save and colour buttons hidden.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.UnsupportedEncodingException;

public class NotesView extends RelativeLayout {

    private final String TAG = "NotesView";

    /**
     * Values sent as Message.what; the handler in NotesListAdapter switches on them.
     */
    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_SAVE = 1;
    public static final int ACTION_DELETE = 2;

    private Activity activity;

    private RelativeLayout rl;
    private EditText etNote;
    private Note note;
    private Dialog notesDialog;

    /**
     * The colour the note had when the view opened, restored by revertColor; the constructor
     * replaces the pink starting value.
     */
    private Note.Color curColor = Note.Color.pink;

    public NotesView(final Activity activity, final Handler notesHandler, final Note note) {
        super(activity);

        this.activity = activity;
        this.note = note;

        // Message sent to the handler when the note is saved or deleted.
        final Message msg = new Message();

        LayoutInflater li = activity.getLayoutInflater();
        rl = (RelativeLayout) li.inflate(R.layout.notes_edit_rl, null);

        etNote = (EditText) rl.findViewById(R.id.et_notes);
        etNote.setText(note.getNote());

        // etNote must already be found because colorClick paints its background; curColor then
        // records the opening colour for revertColor.
        colorClick(this.note.getColor());
        curColor = this.note.getColor();

        ImageButton btPink = (ImageButton) rl.findViewById(R.id.bt_notes_pink);
        ImageButton btGreen = (ImageButton) rl.findViewById(R.id.bt_notes_green);
        ImageButton btYellow = (ImageButton) rl.findViewById(R.id.bt_notes_yellow);
        ImageButton btBlue = (ImageButton) rl.findViewById(R.id.bt_notes_blue);

        btPink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each colour button repaints the text box and writes the colour straight into the
                // caller's Note, so closing without saving relies on revertColor to undo it.
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
                note.setColor(Note.Color.pink);
            }
        });

        btGreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
                note.setColor(Note.Color.green);
            }
        });

        btYellow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
                note.setColor(Note.Color.yellow);
            }
        });

        btBlue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
                note.setColor(Note.Color.blue);
            }
        });

        ImageButton btDelete = (ImageButton) rl.findViewById(R.id.bt_notes_delete);
        ImageButton btCancel = (ImageButton) rl.findViewById(R.id.bt_notes_cancel);
        ImageButton btSave = (ImageButton) rl.findViewById(R.id.bt_notes_save);

        btDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(R.string.notes_delete_confirmation)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Fills the Message built in the constructor; setTarget must come
                                // before sendToTarget so it reaches the caller's handler.
                                msg.what = ACTION_DELETE;
                                msg.obj = note;
                                msg.setTarget(notesHandler);
                                msg.sendToTarget();
                                closeNotesDialog();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Puts back the opening colour before closing, because the colour buttons have
                // already changed the Note.
                revertColor();
                closeNotesDialog();
            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String realNote = "";
                try {
                    // If encoding throws, the exception is logged and realNote stays empty, so the
                    // note is saved as an empty string.
                    realNote = new String(etNote.getText().toString().getBytes("UTF-8"));
                } catch (UnsupportedEncodingException uee) {
                        Log.e(TAG, uee.getMessage());
                }
                note.setNote(realNote);
                msg.what = ACTION_SAVE;
                msg.obj = note;
                msg.setTarget(notesHandler);
                msg.sendToTarget();
                closeNotesDialog();
            }
        });

        // Disable delete and edit buttons if not editable.
        if (!this.note.isEditable()) {
            // The cancel button stays visible so a read-only dialog can still be closed; the text
            // box cannot take focus for editing.
            etNote.setFocusable(false);
            btDelete.setVisibility(View.GONE);
            btSave.setVisibility(View.GONE);
            btPink.setVisibility(View.GONE);
            btGreen.setVisibility(View.GONE);
            btYellow.setVisibility(View.GONE);
            btBlue.setVisibility(View.GONE);
        }

        // Hide blue button if no blue resources
        if (!UBActivity.hasBlueNotesResource()) {
            // Runs after the read-only check, so blue is hidden whenever the resource is missing,
            // even for editable notes.
            btBlue.setVisibility(View.GONE);
        }

        // Center the edit layout in this view.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rl, rllp);
    }

    /**
     * Paints the text box for the given colour; any colour without its own case gets yellow.
     */
    private void colorClick(Note.Color color) {
        switch (color) {
            case pink: {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
                break;
            }
            case green: {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
                break;
            }
            case yellow: {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
                break;
            }
            case blue: {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
                break;
            }
            default: {
                etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
                break;
            }
        }
    }

    /**
     * Returns the id of a colour's button, not a colour value; for example, blue gives
     * R.id.bt_notes_blue, and any unmatched colour gives the yellow button's id.
     */
    public static int getColor(Note.Color color) {
        int id = R.id.bt_notes_yellow;
        switch (color) {
            case pink: {
                id = R.id.bt_notes_pink;
                break;
            }
            case green: {
                id = R.id.bt_notes_green;
                break;
            }
            case yellow: {
                id = R.id.bt_notes_yellow;
                break;
            }
            case blue: {
                id = R.id.bt_notes_blue;
                break;
            }
            default: {
                id = R.id.bt_notes_yellow;
                break;
            }

        }
        return id;
    }

    /**
     * nv becomes the dialog's content; the constructor has already centred the edit panel inside
     * it.
     */
    public void showNotesDialog(NotesView nv) {
        notesDialog = new Dialog(activity, R.style.no_heading_dialog_style);
        notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notesDialog.setContentView(nv);
        // Closing by an outside touch or back cancels the dialog, which restores the colour
        // through revertColor.
        notesDialog.setCanceledOnTouchOutside(true);
        notesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                revertColor();
            }
        });

        WindowManager.LayoutParams lp = notesDialog.getWindow().getAttributes();
        float density = getContext().getResources().getDisplayMetrics().density;

        // Both branches fill the window and dim what is behind it; in tab mode the content is also
        // centred and the dim amount is set to half.
        if (UBActivity.getTabMode() == true) {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER|Gravity.CENTER;
            lp.dimAmount = 0.5f;
            // Assigning flags replaces the window's existing flags rather than adding to them.
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        } else {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }

        // Writes the changed attributes back so the dialog window uses them.
        notesDialog.getWindow().setAttributes(lp);
        notesDialog.show();
    }

    /**
     * Restore the color the note had when the view was opened.
     */
    private void revertColor() {
        note.setColor(curColor);
    }

    public void closeNotesDialog() {
        // When this view never showed a dialog, clearing focus is the only thing done.
        etNote.clearFocus();
        if (notesDialog != null) {
            // Hides the keyboard both through the window's soft input mode and directly through
            // InputMethodManager, then dismisses the dialog.
            notesDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
            notesDialog.dismiss();
        }
    }
}
