/*
 * Shows the saved lists on a phone. onCreate reads the starting tab, builds a
 * FavsAndHistoryFullView in a bare RelativeLayout and wires it with a map of Handlers keyed by
 * callback type. Record taps open RecordActivity and Medline taps open the Medline screens, each
 * started for a result so that onActivityResult can reload the lists afterwards. The static
 * getFavPopupDialogHandler is also used by other screens: it offers to tag or remove one favorite,
 * then refreshes the view it was given.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.view.FavsAndHistoryFullView;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.HashMap;

/**
 * Phone screen with the Favorites, Notes and Recent tabs. The int extra
 * favorites_or_history_or_notes (a ViewAllClickType ordinal) picks the tab it opens on.
 */
public class FavoritesActivity extends UBActivity
{
	/**
	 * Stays null until onCreate builds it, which is why onActivityResult checks it before
	 * reloading.
	 */
	private FavsAndHistoryFullView fahfv;
	private FavsAndHistoryView.ViewAllClickType initWith = FavsAndHistoryView.ViewAllClickType.favorites;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// A missing extra reads as 0, the first ordinal; an ordinal outside 0 to
			// values().length - 1 keeps the favorites default instead of throwing
			// ArrayIndexOutOfBoundsException.
			int ord = bundle.getInt(IntentExtraField.favorites_or_history_or_notes.name(), 0);
			if (ord >= 0 && ord < FavsAndHistoryView.ViewAllClickType.values().length)
				initWith = FavsAndHistoryView.ViewAllClickType.values()[ord];
		}

		// getSupportActionBar can return null when the theme has no action bar, so both calls sit
		// behind this check.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(getFavoritesString(this));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		RelativeLayout containerRL = new RelativeLayout(this);
		setContentView(containerRL);

		HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
		// Each Handler is created on the main thread during onCreate, so the view's messages run
		// on the UI thread; returning false also lets Handler.handleMessage run, and that method
		// is not overridden here.
		handlers.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				Record r = (Record)msg.obj;
				if (r != null)
				{
					Intent i = new Intent();
					i.setClass(FavoritesActivity.this, RecordActivity.class);
					// Whatever result comes back, even a cancel, the lists are reloaded in
					// onActivityResult.
					i.putExtra(IntentExtraField.record.name(), r);
					startActivityForResult(i, 0);
				}
				return false;
			}
		}));
		handlers.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;
				if (mdbs != null)
				{
					boolean done = false;
					// a saved search with a feed url opens that feed
					if (mdbs instanceof SearchData)
					{
						// A SearchData whose profile has a saved feed URL opens on that feed
						// through the longer openMedlineActivity overload; with no URL, done stays
						// false and the plain overload below runs, as it does for every other
						// savable.
						String feedURL = ForuProfile.getInstance(FavoritesActivity.this).getSavedSearchFeedUrl(FavoritesActivity.this, (SearchData)mdbs);
						if (feedURL != null)
						{
							openMedlineActivity(FavoritesActivity.this, new MedlineCategory(FavoritesActivity.this), mdbs, false, false, null, null, feedURL);
							done = true;
						}
					}
					if (!done)
						openMedlineActivity(FavoritesActivity.this, new MedlineCategory(FavoritesActivity.this), mdbs);
				}
				return false;
			}
		}));

		// The two popup handlers need fahfv, so they go into the same map after the view is built
		// and before initialize runs.
		fahfv = new FavsAndHistoryFullView(this, containerRL, handlers, initWith);
		handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, getFavPopupDialogHandler(this, fahfv, null));
		handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, fahfv, null));
		fahfv.initialize(this, initWith);
	}

	/**
	 * The reload runs for every request code and result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// a record or citation opened from here may have changed favorites, tags or notes
		if (!isFinishing() && fahfv != null)
			fahfv.initialize(this, null, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The returned handler takes a FavMedRecord in msg.obj and offers to tag it or to remove it
	 * from the favorites; afterwards fahv is refreshed and postHandler (if any) is told.
	 */
	public static Handler getFavPopupDialogHandler(final Activity activity, final FavsAndHistoryView fahv, final Handler postHandler)
	{
		// Each message builds a new dialog with its own refresh Handler; a null obj, or a
		// FavMedRecord that holds neither a Record nor a Medline savable, is ignored.
		return new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				final FavMedRecord fmr = (FavMedRecord)msg.obj;
				final Record f = fmr == null ? null : fmr.getRecord();
				final MedlineDBSavable m = fmr == null ? null : fmr.getMedlineSavable();
				if (f == null && m == null)
					return false;

				final Handler refresh = new Handler(new Handler.Callback()
				{
					public boolean handleMessage(Message msg)
					{
						// The view is reloaded only when the activity is a UBActivity, because
						// initialize takes one; postHandler then gets an empty message with what 0
						// so the caller can update its own views.
						if (fahv != null && activity instanceof UBActivity)
							fahv.initialize((UBActivity)activity, null, true);
						if (postHandler != null)
							postHandler.sendEmptyMessage(0);
						return false;
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Position 0 tags and position 1 removes; the switch below depends on this order.
				String[] items = {"Tag favorite", "Remove favorite"};
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case 0:
								// Tagging refreshes later, when the tag dialog sends to refresh.
								new TagDialogView(activity, fmr).show(activity, refresh);
								break;
							case 1:
								// A Record favorite is removed from FavoritesDB; otherwise the
								// Medline savable is deleted from MedlineDB by its type and key.
								// In both cases its tag links are cleared from f and m, one of
								// which is null, and the list refreshes at once.
								FavoritesDB favDB = new FavoritesDB(activity);
								if (f != null)
									favDB.removeRecord(f);
								else
									MedlineDB.getDB(activity).deleteSavable(m.getSavableType(), m.getKeyString(), true);
								favDB.removeRecFromAllTags(RecordDB.getRecParamsForTagTable(f, m));
								refresh.sendEmptyMessage(0);
								break;
						}
					}
				});
				builder.create().show();
				return false;
			}
		});
	}
}
