/*
 * Draws the section index for a record, indenting each section title by its level and colouring it
 * from the category's per-level styles. When a level has no style, the `SectionLevelStyle`
 * defaults are used. The selected row, tracked in `currentlySelected`, gets a highlight text
 * colour only when its level has a style. `refreshData` swaps in a new section list and asks the
 * list to redraw.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

/**
 * Adapter for use with the section index for records.
 *
 */
public class SectionsIndexAdapter extends BaseAdapter
{
	private final String TAG = "SectionsIndexAdapter";
	/**
	 * Defaults to 0, so the first section counts as selected until `setCurrentlySelected` is
	 * called; changing it does not notify the list, so rows already drawn keep their colours until
	 * they are redrawn.
	 */
	private int currentlySelected = 0;
	
	private ArrayList<IndexRecordSection> sections;
	private ContentCategory category;
	private Context context;

	public SectionsIndexAdapter (Context context, ArrayList<IndexRecordSection> sections, ContentCategory category)
	{
		this.context = context;
		this.sections = sections;
		this.category = category;
	}

	@Override
	public int getCount ()
	{
		return sections.size ();
	}

	@Override
	public Object getItem (int position)
	{
		return sections.get (position);
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	/**
	 * Compares page names ignoring case and returns the first match's position; when nothing
	 * matches it also returns 0, so the caller cannot tell a miss from the first section.
	 */
	public int getPositionByPage (String page)
	{
		int i = 0;
		for (IndexRecordSection rs : sections)
		{
			if (rs.page.equalsIgnoreCase (page))
				return i;
			i++;
		}
		return 0;
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout ll;

		if (convertView == null)
			ll = (LinearLayout) inflater.inflate (R.layout.sections_list_item, null);
		else
			ll = (LinearLayout) convertView;

		TextView txtTitle = (TextView) ll.findViewById (R.id.list_item_tv);
		
		IndexRecordSection irs = (IndexRecordSection) getItem (position);
		
		String prefix = "";
		// Adds four spaces per level, so a level-2 section gets an 8-space prefix before its
		// title.
		for (int i = 0; i < irs.level; i++)
			prefix += "    ";

		String text = sections.get (position).title;

		SectionLevelStyle sls = category.sectionLevelStyleMap.get (irs.level);
		
		// set text and background colors
		if (sls != null)
		{
			// Only styled levels tell selected from unselected rows: the selected row uses the
			// level's default highlight colour and the others use the style's font colour.
			txtTitle.setTextColor (position == getCurrentlySelected () ? 
					Color.parseColor (SectionLevelStyle.getDefaultHighlightColor (irs.level)) :
					Color.parseColor (sls.getFontColor ()));
			txtTitle.setBackgroundColor (Color.parseColor (sls.getBackgroundColor ()));
		}
		else // use defaults
		{
			// With no style for the level, every row gets the highlight colour, so the selected
			// row looks the same as the rest.
			txtTitle.setTextColor (Color.parseColor (SectionLevelStyle.getDefaultHighlightColor (irs.level)));
			txtTitle.setBackgroundColor (Color.parseColor (SectionLevelStyle.getDefaultBackgroundColor (irs.level)));
		}
		
		text = prefix + text;
		txtTitle.setText (text);
		return ll;
	}

	// font color configured for the given section level
	public String getFontColorForView (int level)
	{
		// Expects the category to define a style for `level`; the map lookup result is used
		// directly.
		return category.sectionLevelStyleMap.get (level).getFontColor ();
	}

	public int getCurrentlySelected ()
	{
		return currentlySelected;
	}

	public void setCurrentlySelected (int currentlySelected)
	{
		this.currentlySelected = currentlySelected;
	}
	
	public void refreshData (ArrayList<IndexRecordSection> sections)
	{
		// Keeps the given list by reference, then `notifyDataSetChanged` makes the attached list
		// re-query the count and views.
		this.sections = sections;
		notifyDataSetChanged ();		
	}
}
