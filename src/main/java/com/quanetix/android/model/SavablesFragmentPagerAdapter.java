/*
 * Supplies the pages of a tab pager with up to three tabs, favourites, notes and recents. The
 * notes tab appears only when `UBActivity.hasNotesResource` reports true, so tab positions depend
 * on that check. Titles come from string resources, and `getItem` and `getHeaderIcon` pick the
 * fragment and icon by comparing each title with fixed English text. Created fragments are kept in
 * fields so that `refresh` can reinitialise whichever ones exist.
 */
package com.quanetix.android.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.savables.RecentsFragment;

import java.util.ArrayList;

public class SavablesFragmentPagerAdapter extends FragmentPagerAdapter 
{
	private ArrayList<String> tabTitles = new ArrayList<String> ();
	private UBActivity activity;
	private FavoritesFragment ff = null;
	private NotesFragment nf = null;
	private RecentsFragment rf = null;
	
	public SavablesFragmentPagerAdapter (FragmentManager fm, UBActivity activity)
	{
		super (fm);
		tabTitles.add (activity.getString (R.string.favorites));
		// With notes absent, recents moves to position 1, so the page count is 2 instead of 3.
		if (UBActivity.hasNotesResource (activity))
			tabTitles.add (activity.getString (R.string.notes_category_title));
		tabTitles.add (activity.getString (R.string.recent));
		this.activity = activity;
	}
	
	@Override
	public int getCount ()
	{
		return tabTitles.size ();
	}

	@Override
	public CharSequence getPageTitle (int position)
	{
		// The leading character exists only to be covered by the icon span at index 0..1; the
		// second space separates the icon from the title.
		SpannableStringBuilder sb = new SpannableStringBuilder ("  " + tabTitles.get (position)); // space added before text for beginning padding
		Drawable drawable = getHeaderIcon (position);
		// Assumes the header drawables are bitmap drawables; the bitmap is scaled to the savable
		// icon dimensions before being wrapped in a baseline-aligned span.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap ();
		
		// Scale it to the savable icon size
		int bitmapWidth = (int)activity.getResources ().getDimension (R.dimen.savable_icon_width);
		int bitmapHeight = (int)activity.getResources ().getDimension (R.dimen.savable_icon_height);
		bitmap = Bitmap.createScaledBitmap (bitmap, bitmapWidth, bitmapHeight, false);
		ImageSpan span = new ImageSpan (bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
		sb.setSpan (span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
	
	@Override
	public Fragment getItem (int position)
	{
		String selectedTab = tabTitles.get (position);
		
		Fragment ff = null;
		// Matches on the resolved title string, so a title that is not exactly "Favorites",
		// "Notes" or "Recent" falls to the default branch, which builds a favourites fragment that
		// `refresh` cannot reach.
		switch (selectedTab) 
		{
		case "Favorites":
			this.ff = new FavoritesFragment ();
			ff = this.ff;
			break;
		case "Notes":
			nf = new NotesFragment ();
			ff = nf;
			break;
		case "Recent":
			rf = new RecentsFragment ();
			ff = rf;
			break;
		default:
			ff = new FavoritesFragment ();
			break;
		}
		return ff;
	}

	private Drawable getHeaderIcon (int position)
	{
		String selectedTab = tabTitles.get (position);
		Drawable drawable;
		switch (selectedTab) 
		{
		// The default label is stacked on the favourites case, so any unmatched title shows the
		// favourites icon.
		default:
		case "Favorites":
			drawable = activity.getResources ().getDrawable (R.drawable.btn_favorite_normal_on);
			break;
		case "Notes":
			drawable = activity.getResources ().getDrawable (R.drawable.btn_notes_normal);
			break;
		case "Recent":
			drawable = activity.getResources ().getDrawable (R.drawable.btn_recents_normal);
			break;
		}
		return drawable;
	}
	
	public void refresh ()
	{
		// The callback reinitialises only fragments that `getItem` has already created; favourites
		// is passed true and the other two false.
		Handler pth = new Handler (new Handler.Callback ()
		{
			@Override
			public boolean handleMessage (Message msg)
			{
				if (ff != null)
					ff.initialize (null, true);
				if (nf != null)
					nf.initialize (null, false);
				if (rf != null)
					rf.initialize (null, false);
				return false;
			}
		});
		// The handler is handed to `UBActivity.initForu`, and its callback runs when a message is
		// delivered to it.
		UBActivity.initForu (pth, activity);
	}
	
	
}
