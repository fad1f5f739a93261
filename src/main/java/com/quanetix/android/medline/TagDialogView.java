/*
 * Builds and shows a dialog for editing the tags of one saved record. The constructor inflates the
 * layout and creates an adapter, which loads every known tag and a per-tag flag for this record
 * from FavoritesDB, then checks the rows of tags the record already has. Comma-separated text
 * entered in the EditText adds tags as checked rows. When the dialog is dismissed, every row's
 * check state is written back to the database, the record's time or save date is updated if adding
 * tags reports success, and the optional handler is notified.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;

import java.util.ArrayList;

public class TagDialogView {
  private LayoutInflater li;
  private RelativeLayout rl;
  private FavMedRecord fmr;
  private TagArrayAdapter taa;

  /**
   * Holds two parallel lists indexed by row: tags, filled from the database, and tagged, the flags
   * for this record. addTag extends only tags, so checks made after loading live in the ListView.
   */
  private class TagArrayAdapter extends BaseAdapter {
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<Boolean> tagged;
    private int itemRes;
    public TagArrayAdapter(@NonNull Context context, @LayoutRes int resource) {
      // The shared tags list is filled by this call, and the returned flags line up with it by
      // index.
      tagged = getTagsForFavMedRec(context, fmr, tags);
      itemRes = resource;
    }


    public ArrayList<Boolean> getTaggedArr() {
      return tagged;
    }

    @Override
    public int getCount() {
      return tags.size();
    }

    @Override
    public Object getItem(int position) {
      return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      CheckedTextView ctv;
      // Recycled rows are reused as they are; a new row is inflated from the item layout, whose
      // root must be a CheckedTextView.
      if (convertView != null)
        ctv = (CheckedTextView) convertView;
      else
          ctv = (CheckedTextView) li.inflate(itemRes, null);
      // The "#" is only shown; the stored tag has no prefix.
      ctv.setText("#" + (String) getItem(position));
      return ctv;
    }

    /**
     * Duplicates are dropped, so an entry already present keeps its existing row.
     */
    public void addTag(String tag) {
      if (!tags.contains(tag)) {
        tags.add(tag);
        notifyDataSetChanged();
      }
    }
  }

  public TagDialogView(Activity activity, FavMedRecord fmr) {
    // fmr must be set before the adapter is created, because the adapter's constructor reads it to
    // load tags.
    this.fmr = fmr;
    li = activity.getLayoutInflater();
    rl = (RelativeLayout) li.inflate(R.layout.tags_dialog, null);
    final EditText et = (EditText) rl.findViewById(R.id.et);
    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EditText et = (EditText) rl.findViewById(R.id.et);
        String etEntry = et.getText().toString();
        ArrayList<String> tags = new ArrayList<>();
        // Example: "cardio,,review" adds and checks the rows "cardio" and "review" and clears the
        // field; an entry of only commas adds nothing and leaves the text in place.
        if (gatherTagsFromETString(etEntry, tags)) {
          ListView lv = (ListView)rl.findViewById(R.id.lv);
          for (String tag : tags) {
            taa.addTag(tag);
            // The row holding the tag is checked, whether it was just appended or already listed.
            lv.setItemChecked(taa.tags.indexOf(tag), true);
          }
          et.setText("");
        }
        // Returning false does not consume the action, so the editor's default handling still
        // runs.
        return false;
      }
    });
    ListView lv = (ListView)rl.findViewById(R.id.lv);
    // The adapter is created after the listener is attached, but the listener only runs on a later
    // user action, by which time taa is set.
    taa = new TagArrayAdapter(activity, R.layout.checked_tv);
    lv.setAdapter(taa);
    ArrayList<Boolean> tagged = taa.getTaggedArr();
    int position = 0;
    // Rows start checked from the loaded flags, in the same order as the tags.
    for (Boolean b : tagged) {
      lv.setItemChecked(position++, b);
    }

  }

  /**
   * Splits on commas without trimming, so " a, b" yields " a" and " b". Empty pieces are dropped,
   * and the result is true when the list holds at least one tag.
   */
  private boolean gatherTagsFromETString(String etEntry, ArrayList<String> tags) {
    if (etEntry != null && etEntry.length() > 0) {
      String curTag = "";
      int n = etEntry.length();
      for (int i = 0; i < n; ++i) {
        char ch = etEntry.charAt(i);
        if (ch == ',') {
          if (curTag.length() > 0) {
            tags.add(curTag);
            curTag = "";
          }
        }
        else
          curTag += ch;
      }
      if (curTag.length() > 0)
        tags.add(curTag);
    }
    return tags.size() > 0;
  }


  /**
   * Fills allTags with every known tag and returns, by index, whether each one is attached to this
   * record.
   */
  public static ArrayList<Boolean> getTagsForFavMedRec(Context context, FavMedRecord fmr,
                                                    ArrayList<String> allTags) {
    FavoritesDB favDB = new FavoritesDB(context);
    return favDB.getTagsForSavable
        (FavoritesDB.getRecParamsForTagTable(fmr.getRecord(),
                                                  fmr.getMedlineSavable()), allTags);
  }

  /**
   * Keeps only flagged tags: all tags [a, b, c] with flags [true, false, true] give [a, c].
   */
  public static ArrayList<String> getTagsForFavMedRec(Context context, FavMedRecord fmr) {

    ArrayList<String> fmrTags = new ArrayList<>();
    ArrayList<String> allTags = new ArrayList<>();
    ArrayList<Boolean> tagged = getTagsForFavMedRec(context, fmr, allTags);
    if (allTags.size() > 0) {
      int tagCtr = 0;
      for (String tag : allTags) {
        if (tagged.get(tagCtr))
          fmrTags.add(tag);
        ++tagCtr;
      }
    }
    return fmrTags;
  }

  public void show(final Activity context, final @Nullable Handler dismissHandler) {

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(rl);
    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setTitle("Tags");
    AlertDialog dialog = builder.create();
    dialog.show();
    final EditText et = (EditText) rl.findViewById(R.id.et);
    et.requestFocus();
    InputMethodManager inputMethodManager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The soft keyboard is toggled after show(), once the field has a window token, rather than
    // simply shown.
    inputMethodManager.toggleSoftInputFromWindow(
        et.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    // The listener runs on every later dismissal, whether by the Done button or by closing the
    // dialog another way.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        //unchecked tags are removed from the record and checked tags are added; if any tag
        // was added, the record's time is updated to the current time
        ArrayList<String> tagsToRemove = new ArrayList<>();
        ArrayList<String> tagsToAdd = new ArrayList<>();
        ListView lv = (ListView)rl.findViewById(R.id.lv);
        int n = taa.getCount();
        // Every row is sorted into one of the two lists, so unchanged tags are removed or added
        // again too.
        for (int i = 0; i < n; ++i) {
          String tag = (String)taa.getItem(i);
          if (!lv.isItemChecked(i))
            tagsToRemove.add(tag);
          else
            tagsToAdd.add(tag);
        }
        Record f = fmr.getRecord();
        MedlineDBSavable m = fmr.getMedlineSavable();
        FavoritesDB favDB = new FavoritesDB(context);

        // A Record takes priority over the MEDLINE item; if both are null, nothing is written but
        // the handler is still notified.
        if (f != null) {
          String[] recParams = FavoritesDB.getRecParamsForTagTable(f, null);
          favDB.removeRecFromSpecificTags(recParams, tagsToRemove);
           if (favDB.addTagsToDB(recParams, tagsToAdd)) {
             f.setTime(System.currentTimeMillis());
             favDB.updateRecordTime(f, f.getTime());
           }
          }
        else if (m != null) {
          String[] recParams = FavoritesDB.getRecParamsForTagTable(null, m);
          favDB.removeRecFromSpecificTags(recParams, tagsToRemove);
          if (favDB.addTagsToDB(recParams, tagsToAdd)) {
            m.setSaveDate(System.currentTimeMillis());
            MedlineDB mdb = MedlineDB.getDB(context);
            mdb.updateSavableDate(m, true, m.getSaveDate());
          }

        }
        // The message is sent after the database writes, so the caller can reload the tags.
        if (dismissHandler != null)
            dismissHandler.sendEmptyMessage(0);
      }
    });
  }
}
