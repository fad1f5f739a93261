/*
 * Backs a list of saved Medline searches and citations, either the favorites list or the recent
 * list, chosen at construction. The sort methods load items from MedlineDB into an in-memory list.
 * The favorites variant shifts every item down one position to make room for a heading row that
 * holds the sort button. getView builds each row and wires click, long-click and checkbox
 * behaviour to handlers the caller sets beforehand. In multiple-choice mode a sparse array of
 * checked positions drives the row highlight, and deleteCheckedItems removes those items from the
 * database before emptying the list.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.view.LongClickContainer;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * This class is an extension to the ListModel class,
 * listing saved Medline searches and citations.
 **/
public class SavedListModel extends ListModel {
    
	/**
	 * Starts in single-choice mode; only CHOICE_MODE_MULTIPLE turns the row icon into a checkbox
	 * in getView.
	 */
	private int choiceMode = ListView.CHOICE_MODE_SINGLE;
    /**
     * Each checked position is stored as both key and value, and the presence of a key means
     * checked. Positions are savables indexes, not adapter positions, because getView passes
     * position - 1 for favorites.
     */
    private SparseIntArray checkedItemPositions;
	public void setCurSelectedItem(int actualPosition) {
	}
	
	/**
	 * Decides the row layout, the heading row, the enabled state and which database list the sorts
	 * load.
	 */
	private boolean favorite;
	private ArrayList<MedlineDBSavable> savables;
	private Activity activity;
	private String curSort;
	
	/**
	 * Asked to refresh its selected count whenever a check changes; may be null.
	 */
	private FavoritesListViewWrapper flvw = null;
	
	private Handler submitHandler = null;
	private OnClickListener sortFavsOCL = null;
	private Handler clickHandler = null;
	private Handler longClickHandler = null;
	
	/**
	 * Gradient top and bottom colours for checked rows, also passed to LongClickContainer.
	 */
	private static final int
		BLUE_CHOICE_TOP_COLOR = 0xff1933a4,
		BLUE_CHOICE_BOTTOM_COLOR = 0xff132b91;

	/** Constructs a SavedListModel object. */
	public SavedListModel(Activity act, boolean isFavorites, FavoritesListViewWrapper wrapper, Handler submitHandler) {
		super();
		this.savables = new ArrayList<MedlineDBSavable>();
		this.checkedItemPositions = new SparseIntArray();
		this.activity = act;
		this.favorite = isFavorites;
		this.flvw = wrapper;
		this.submitHandler = submitHandler;
		// Matches the label sortByDate sets, so the heading button reads as the date sort before
		// any sort has run.
		this.curSort = act.getString(R.string.date_added);
	}
	
	public void setSortFavsOCL(OnClickListener sortOCL) {
		this.sortFavsOCL = sortOCL;
	}
	
	public void setOnClick(Handler gotoHandler) {
		this.clickHandler = gotoHandler;
	}
	
	public void setOnLongClick(Handler onLongClickHandler) {
		this.longClickHandler = onLongClickHandler;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
			// Favorites rows are disabled for the ListView's own selection; their taps arrive
			// through the click listener getView sets on each row instead.
			return !favorite;
	}

	/**
	 * Favorites lists have an extra heading row at position 0.
	 **/
	public int getCount() {
		// Example: three saved favorites give a count of 4, the heading included.
		int num = this.savables.size();
		if(favorite) {
			num++;
		}
		return num;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// In favorites, adapter position 0 is the heading and yields null; position 3 maps to
		// savables index 2.
		if(favorite)
			return position > 0 ? this.savables.get(position-1) : null;
		return this.savables.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout rl;
		// A recycled row may last have shown the heading or an item, so every visibility and
		// background below is set again on each call.
		if(convertView == null) {
			LayoutInflater li = activity.getLayoutInflater();
			int resId = favorite ? R.layout.medline_saved_list_item_favorites 
									: R.layout.medline_saved_list_item_recent;
			rl = (RelativeLayout)li.inflate(resId, null);
		} else {
			rl = (RelativeLayout)convertView;
		}
		RelativeLayout headingRL = (RelativeLayout)rl.findViewById(R.id.heading_item_rl);
		LinearLayout listItemLL = (LinearLayout)rl.findViewById(R.id.list_item_layout);
		
		if(favorite && position == 0) {
			// The heading view is checked for null, but the item layout is used without a check.
			if(headingRL != null) {
				headingRL.setVisibility(View.VISIBLE);
				// The sort button shows the current sort label and is wired only when a sort
				// listener was set.
				if(sortFavsOCL != null) {
					Button b = (Button)headingRL.findViewById(R.id.sort_favs_b);
					b.setText(curSort);
					b.setOnClickListener(sortFavsOCL);
				}
			}
			listItemLL.setVisibility(View.GONE);
			
		} else {
			if(headingRL != null) {
				headingRL.setVisibility(View.GONE);
			}
			listItemLL.setVisibility(View.VISIBLE);
		
		
			// get properties for display of this list item
			final MedlineDBSavable mdbs = (MedlineDBSavable)getItem(position);
			TextView itemTypeTV = (TextView)listItemLL.findViewById(R.id.item_type_tv);
			String itemTypeString = null;
			int itemIVResId = -1;
			// Picks the italic type label and the icon; an unmatched type hides the label and
			// leaves itemIVResId at -1, so the icon is not replaced.
			switch(mdbs.getSavableType()) {
				case citation:
					itemTypeString = itemTypeTV.getContext().getString(R.string.medl_type_citation_string);
					itemIVResId = R.drawable.ic_medline_citation;
					break;
				case search:
					itemTypeString = itemTypeTV.getContext().getString(R.string.medl_type_search_string);
					itemIVResId = R.drawable.ic_medline_search;
					break;
				default:
					break;
			}
			if(itemTypeString != null) {
				itemTypeTV.setVisibility(View.VISIBLE);
				SpannableString ss = new SpannableString(itemTypeString);
				ss.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, itemTypeString.length(), 0);
				itemTypeTV.setText(ss);
			} else {
				itemTypeTV.setVisibility(View.GONE);
			}
		
			TextView itemDateTV = (TextView)listItemLL.findViewById(R.id.item_date_tv);
			String date = mdbs.getFormattedDate(activity);
			// An empty formatted date hides the date line.
			if(date.length() > 0) {
				itemDateTV.setVisibility(View.VISIBLE);
				itemDateTV.setText(activity.getString(R.string.saved) + " " + date);
			} else {
				itemDateTV.setVisibility(View.GONE);
			}
			
			final int actualPos;
			final int pos;
			// Favorites keep two indexes. actualPos is the adapter position that clickHandler gets
			// in arg1, and pos is the savables index used for checks and long clicks. Example:
			// adapter position 2 sends arg1 2 and checks index 1. Recent rows get no click
			// listener here.
			if(favorite) {
				actualPos = position;
				pos = position - 1;
				if(clickHandler != null) {
					listItemLL.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Message m2 = new Message();
							m2.arg1 = actualPos;
							clickHandler.sendMessage(m2);
						}
					});
				}
			} else {
				pos = position;
			}
			
			ImageView itemIV = (ImageView)listItemLL.findViewById(R.id.item_icon_iv);
			// Cleared first because a recycled row may still carry the checked gradient.
			rl.setBackgroundColor(Color.TRANSPARENT);
			boolean itemHighlighted = false;
			// The icon toggles the check for pos. setItemChecked refreshes the list, which redraws
			// this row with or without the gradient.
			if(choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				if(isItemChecked(pos)) {
					itemIV.setImageResource(R.drawable.img_medl_checked);
					int[] colors = { BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_BOTTOM_COLOR };
					rl.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, colors));
					itemHighlighted = true;
				} else {
					itemIV.setImageResource(R.drawable.img_medl_unchecked);
				}
				itemIV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setItemChecked(pos, !SavedListModel.this.isItemChecked(pos));
					}
				});
			} else {
				// Outside multiple mode the icon stops taking taps, the type icon comes back, and
				// each list kind gets its own selector background.
				itemIV.setOnClickListener(null);
				itemIV.setClickable(false);
				if(itemIVResId != -1)
					itemIV.setImageResource(itemIVResId);
				rl.setBackgroundResource(favorite ? R.drawable.sel_medl_lv_selector : R.drawable.sel_lv_selector);
			}
			TextView itemTV = (TextView)listItemLL.findViewById(R.id.item_tv);
			itemTV.setText(mdbs.getDisplayString());
			
			// Recent rows, and favorites without a long-click handler, return here.
			if(longClickHandler == null || !favorite) // only setting long click handler on Favorites items
				return rl;

			// The callback forwards pos to longClickHandler as arg1 and returns false.
			// itemHighlighted tells the container whether the row already shows the checked
			// gradient.
			new LongClickContainer(listItemLL, rl, (new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Message m2 = new Message();
					m2.arg1 = pos;
					longClickHandler.sendMessage(m2);
					return false;
				}})), BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_TOP_COLOR, BLUE_CHOICE_BOTTOM_COLOR, itemHighlighted);
		}
		return rl;
	}
	
	public boolean hasFavorites() {
		// False for the recent list even when it holds items.
		return favorite && savables.size() > 0;
	}

	/**
	 * Clears the in-memory items and notifies the list.
	 * **/
	public void notifyFavsListModelChanged(Activity act) {
		// Only empties the in-memory list; the database is untouched and a sort call reloads it.
		savables.clear();
		notifyDataSetChanged();
	}
	
	public void setChoiceMode(int cm) {
		this.choiceMode = cm;
		// Going back to single mode drops all checks; other modes keep the earlier ones.
		if(cm == ListView.CHOICE_MODE_SINGLE) {
			this.checkedItemPositions.clear();
		}
		notifyDataSetChanged();
	}
	
	public boolean isItemChecked(int position) {
		// INVALID_POSITION is returned for a missing key; stored values are the positions
		// themselves, so a present key never matches it.
		return this.checkedItemPositions.get(position, ListView.INVALID_POSITION) != ListView.INVALID_POSITION;
	}
	
	public void setItemChecked(int position, boolean checkIt) {
		// Only a real change touches the array, redraws and refreshes the wrapper count; asking
		// for the state already held does nothing.
		boolean isChecked = this.isItemChecked(position);
		if(isChecked && !checkIt) {
			this.checkedItemPositions.delete(position);
			notifyDataSetChanged();
			if(this.flvw != null) {
				this.flvw.updateNumSelected();
			}
		} else if(!isChecked && checkIt) {
			this.checkedItemPositions.put(position, position);
			notifyDataSetChanged();
			if(this.flvw != null) {
				this.flvw.updateNumSelected();
			}
		}
	}
	
	public int getCheckedCount() {
		return this.checkedItemPositions.size();
	}
	
	/**
	 * Each checked item is removed from the database by its type and key, using the stored
	 * position directly as a savables index. The checks and the list are then emptied, and a
	 * message with arg1 set to 3 goes to submitHandler. Nothing here reloads the list.
	 */
	public void deleteCheckedItems(Activity act, boolean isFavorite) {
		MedlineDB db = MedlineDB.getDB(act);
		int n = checkedItemPositions.size();
		for(int i = 0; i < n; i++) {
			int checkedItemPos = checkedItemPositions.valueAt(i);
			MedlineDBSavable s = this.savables.get(checkedItemPos);
			db.deleteSavable(s.getSavableType(), s.getKeyString(), isFavorite);
		}
		this.checkedItemPositions.clear();
		savables.clear();
		this.notifyDataSetInvalidated();
		if(this.submitHandler != null) {
			Message msg = new Message();
			msg.arg1 = 3;
			this.submitHandler.sendMessage(msg);
		}
	}

	public void sortByDate(Context context) {
		curSort = context.getString(R.string.date_added);
		savables.clear();
		// Loads the list again sorted newest first: a larger save date compares as smaller, so a
		// save date of 2000 comes before 1000 and equal dates compare as 0.
		MedlineDB.getDB(context).getSavables(savables, favorite, 
			new Comparator<MedlineDBSavable>() {
			    public int compare(MedlineDBSavable sd1, MedlineDBSavable sd2) {
			            int i = 0;
			            try {
			                long d1 = sd1.getSaveDate(), d2 = sd2.getSaveDate();
			                i = d1 < d2 ? 1 : (d1 > d2 ? -1 : 0);
			            } catch (NumberFormatException ignore) {
			            }
			            return i;                
			     }
			}, null, null);
		// Invalidated rather than changed, since the whole list was replaced.
		notifyDataSetInvalidated();
	}
	
	public void sortByTitle(Context context) {
		curSort = context.getString(R.string.title);
		savables.clear();
		// Orders by display string ignoring case, so "apple" and "Apple" compare equal and both
		// come before "banana".
		MedlineDB.getDB(context).getSavables(savables, favorite, 
			new Comparator<MedlineDBSavable>() {
			    public int compare(MedlineDBSavable sd1, MedlineDBSavable sd2) {
			            int i = 0;
			            try {
			                String s1 = sd1.getDisplayString(), s2 = sd2.getDisplayString();
			            	i = s1.compareToIgnoreCase(s2);
			            } catch (NumberFormatException ignore) {
			            }
			            return i;                
			     }
			}, null, null);
		notifyDataSetInvalidated();
	}

}
