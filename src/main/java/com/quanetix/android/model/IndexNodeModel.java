/*
 * Supplies the rows of an index list: row 0 is a category banner, then in single-channel mode a
 * favorites row and optionally a notes row, then the index tabs read by an IndexManager, then a
 * history row in single-channel mode, and last any in-app actions that Billing delivers later.
 * skipCount counts the fixed rows before the first tab, and the in-app actions always take the
 * last actions.size() positions of getCount(). getView fills one of three sub-layouts of a shared,
 * recycled row layout with text and an icon, and prefers a resource-bundle image over a built-in
 * drawable.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IndexNodeModel extends ListModel {
	private static final String TAG = "IndexNodeModel";
	Activity m_activity;
	IndexManager m_indexManager;
	/**
	 * Stays null until the Billing callback runs, and stays null for good when the app is not
	 * previewable; null and empty are both treated as "no actions".
	 */
	ArrayList<InAppAction> actions = null;
	private ResourceBundle iconResBundle;
	private ContentCategory category;
	/**
	 * Number of fixed rows before the first index tab: 1 for the banner, plus favorites and notes
	 * in single-channel mode.
	 */
	private int skipCount = 0;
	boolean isSingleChannel;
	
	public IndexNodeModel(UBActivity m_activity, ContentCategory category) {
		super();
		this.m_activity = m_activity;
		this.category = category;
		setCategory(category);
		isSingleChannel = UBActivity.isSingleChannel(m_activity);
		// Must run after isSingleChannel is assigned, because the row offset depends on it.
		setSkipCount();
		if (UBActivity.appIsPreviewable(m_activity)) {
			// The callback replaces the action list, or uses an empty list when the message has no
			// data bundle, then invalidates the data set so the list recounts its rows and appends
			// the actions.
			Billing.getInAppActions(m_activity, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					if (bundle != null) {
						actions = bundle.getParcelableArrayList("ACTION_LIST");
					} else {
						actions = new ArrayList<InAppAction>();
					}
					notifyDataSetInvalidated();
					return false;
				}
			}));
		}
	}
	/**
	 * Reads the category's index only when no manager exists yet, so later calls change nothing;
	 * the flag tells the reader whether this is a drug-interactions category, and the method
	 * always returns true.
	 */
	private boolean setCategory(Category c) {
		if (m_indexManager == null) {
			m_indexManager = new IndexManager();	
			m_indexManager.read(m_activity, c.getName(), 
   		     c instanceof DrugInteractionsCategory, PropsLoader.getCreatorId(m_activity));
   		}
	    return true;
	}
	/**
	 * Maps a list position to a tab index: in single-channel mode with notes, skipCount is 3, so
	 * position 5 becomes tab 2.
	 */
	public int getRealIndexNodePosition(int position){
		return position - skipCount;
	}
	
	// Gets position in in-app actions array in this model. Returns -1 if not in range, -2 if there are no actions.
	private int getInAppActionsPosition(int position) {
		int actionsPos; 
		if (actions == null || actions.size() == 0) {
			actionsPos = -2;
		} else {
			// actionsPos is the list position of the first action, so position - actionsPos
			// indexes into actions; with getCount() 10 and 2 actions it is 8, and only positions 8
			// and 9 count as actions.
			actionsPos = getCount() - actions.size();
			if (position < getCount() && position >= actionsPos) {
				// ok
			} else {
				actionsPos = -1;
			}			
		}
		return actionsPos;
	}
	
	// Returns in-app item, or null if it is not an in-app item.
	public InAppAction getInAppAction(int position) {
		int actionsPos = getInAppActionsPosition(position);
		if (actionsPos >= 0) {
			// Example: with actionsPos 8, position 9 returns actions.get(1).
			InAppAction action = actions.get(position - actionsPos);
			return action;
		} else {
			return null;
		}
	}
    // disable highlighting of banner
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return position > 0; // disable first item, the banner
	}

	@Override
	public int getCount() {
		// banner + # tabs (+favs+notes+history) + in-app actions
		int count = m_indexManager.getNumberOfTabs() + (isSingleChannel? (UBActivity.hasNotesResource(m_activity)? 4 : 3) : 1);
		// Example: 5 tabs in single-channel mode with notes and 2 actions gives 5 + 4 + 2 = 11
		// rows.
		count += (actions != null? actions.size() : 0);
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0) {
			// Placeholder node for the banner row; getView draws it from the category banner, not
			// from this node.
			return new IndexNode("catbanner");			
		} else if (isSingleChannel && position == 1) {
			return new IndexNode(UBActivity.getFavoritesString(m_activity));			
		} else if (isSingleChannel && position == 2 && UBActivity.hasNotesResource(m_activity)) {
			return new IndexNode(m_activity.getString(R.string.notes_category_title));
		} else if (isSingleChannel && position == skipCount + m_indexManager.getNumberOfTabs()) {
			return new IndexNode(m_activity.getString(R.string.history));
		} else {
			// Remaining positions are either trailing in-app actions or tabs shifted down by
			// skipCount.
			int actionsPos = getInAppActionsPosition(position);
			if (actionsPos >= 0) {
				return actions.get(position - actionsPos);
			} else {
				return m_indexManager.getIndexNode(getRealIndexNodePosition(position));
			}
		}
	}
	
	/**
	 * Indexes the manager directly, with no banner or fixed-row offset.
	 */
	public IndexNode getIthIndexNode(int i) {
		return m_indexManager.getIndexNode(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {		
		RelativeLayout rl = getRelativeLayout(m_activity, v, 
									R.layout.index_node_list_item_rl);
		LinearLayout listItemLL = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		RelativeLayout inAppActionItemRL = (RelativeLayout) rl.findViewById(R.id.in_app_action_item_rl);
		LinearLayout bannerLL = (LinearLayout) rl.findViewById(R.id.banner_ll);
		
		Object item = getItem(position);
		
		// The row view is recycled, so each branch sets the visibility of the sub-layouts again
		// rather than relying on their earlier state.
		if (position == 0) {
			listItemLL.setVisibility(View.GONE);
			inAppActionItemRL.setVisibility(View.GONE);
			bannerLL.setVisibility(View.VISIBLE);
			setIndexNodeBanner(bannerLL);
		} else {
			bannerLL.setVisibility(View.GONE);
			
			TextView tv;
			ImageView iv;
			BitmapDrawable bd = null;
			int imageResID;
			
			if (item instanceof InAppAction) {
				listItemLL.setVisibility(View.GONE);
				inAppActionItemRL.setVisibility(View.VISIBLE);
				
				tv = (TextView) inAppActionItemRL.findViewById(R.id.in_app_action_item_tv);
				iv = (ImageView) inAppActionItemRL.findViewById(R.id.in_app_action_item_iv);
				InAppAction action = (InAppAction) item;
				tv.setText(action.getDisplayText());
				imageResID = getImageResId(position, action);
				
				int realIndexNodePosition = getRealIndexNodePosition(position);
				
				// The bundle icon is looked up only when the shifted position falls inside the
				// manager's index range.
				if (realIndexNodePosition >= 0 && realIndexNodePosition < m_indexManager.getSize()) {
					Index ind = m_indexManager.getIndex(realIndexNodePosition);
					bd = getResBundleIconData("" + ind.getCatCode(), ind.getImageName());
				}
				
			} else {
				listItemLL.setVisibility(View.VISIBLE);
				inAppActionItemRL.setVisibility(View.GONE);
				
				tv = (TextView) listItemLL.findViewById(R.id.index_list_item_tv);
				iv = (ImageView) listItemLL.findViewById(R.id.index_list_item_iv);
				IndexNode node = (IndexNode) item;  
				tv.setText(node.getName());
				imageResID = getImageResId(position, node);
				
				int realIndexNodePosition = getRealIndexNodePosition(position);
				if (realIndexNodePosition >= 0 && realIndexNodePosition < m_indexManager.getSize()) {
					Index ind = m_indexManager.getIndex(realIndexNodePosition);
					bd = getResBundleIconData(""+ind.getCatCode(), ind.getImageName());
				}
			}
			
			// prefer the bundle icon, otherwise fall back to the built-in drawable
			if (iv != null) {
				// A bundle icon is stretched to fill its parent, while a built-in drawable keeps
				// its own size; both are centered.
				if (bd != null) {
					iv.setImageDrawable(bd);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
					iv.setLayoutParams(params);
				} else if (imageResID != -1) {
					iv.setImageResource(imageResID);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);				
					iv.setLayoutParams(params);				
				}
			}
		}
		return rl;
	}
	
	/**
	 * The fixed single-channel rows get dedicated icons; otherwise in-app actions get a cart,
	 * records and non-IndexNode items get a file icon, and nodes that are not records get an
	 * expand icon.
	 */
	private int getImageResId(int position, Object item) {
		if (isSingleChannel) {
			if (position == 1) {
				return R.drawable.ic_favorites;
			} else if (position == 2 && UBActivity.hasNotesResource(m_activity)) {
				return R.drawable.notes_category_icon;
			} else if (position == skipCount + m_indexManager.getNumberOfTabs()) {
				return R.drawable.ic_history;
			}	
		}		
		return (item instanceof InAppAction ? R.drawable.shopping_cart :		
			(!(item instanceof IndexNode) || ((IndexNode) item).isRecord()) 
			? R.drawable.index_file : R.drawable.index_expand);
	}
    
	/**
	 * Fetches the bundle on every call and stores it in iconResBundle; returns null when there is
	 * no bundle, no image name, a category code of "-1", or a failed image load.
	 */
	private BitmapDrawable getResBundleIconData(String catCode, String imgName) {		
		iconResBundle = ResourceBundle.getResourceBundle(m_activity, 0);
		BitmapDrawable bd = null;
		if (iconResBundle != null && imgName != null) {
			if (!catCode.equals("-1")) {
			ContentImage img = iconResBundle.createImage(
					m_activity, 
					"cat", catCode, 
					imgName,
					null);
			if (img != null) {
				try {
					bd = img.getBitmapDrawable(m_activity);
				} catch (NullPointerException e) {
					// String.valueOf turns a null exception message into the text "null"; both
					// exceptions are logged and not rethrown, so the caller falls back to the
					// built-in icon.
					Log.e(TAG, String.valueOf(e.getMessage()));
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
			}
		}
		return bd;
	}
	
	private void setSkipCount(){
		// Example: in single-channel mode with notes the result is 3, and without single-channel
		// mode it is 1; history is not counted because it follows the tabs.
		skipCount = 1; // banner
		if (isSingleChannel) {
			skipCount++; // Fav tab
			skipCount += UBActivity.hasNotesResource(m_activity) ? 1 : 0; // Note tab
		}
		// + history, added after tabs
	}
	
    /**
     * In tab mode the tab frame is shown; on a phone in portrait the phone frame is shown, and in
     * landscape both frames are hidden. The category image is set only when a frame was picked and
     * the app is not single channel.
     */
    private void setIndexNodeBanner(ViewGroup vg) {
    	FrameLayout phonePortFL = (FrameLayout) vg.findViewById(R.id.banner_phone_port_fl);
    	FrameLayout tabFL = (FrameLayout) vg.findViewById(R.id.banner_tab_fl);
    	ImageView ivForCatBanner = null;
    	
    	boolean isSingleChannel = UBActivity.isSingleChannel(m_activity);
    	if (UBActivity.getTabMode()) {
    		if (phonePortFL != null) {
    			phonePortFL.setVisibility(View.GONE);
    		}
			if (tabFL != null) {
				tabFL.setVisibility(View.VISIBLE);
			}
    		if (!isSingleChannel) {
    			ivForCatBanner = (ImageView) tabFL.findViewById(R.id.tab_iv);
    		}
    	} else {
    		if (tabFL != null) {
    			tabFL.setVisibility(View.GONE);
    		} 
    		if (UBActivity.isLandscape(m_activity)) {
    	    	if (phonePortFL != null) {
    	    		phonePortFL.setVisibility(View.GONE);
    	    	}
    		} else {
				if (phonePortFL != null) {
					phonePortFL.setVisibility(View.VISIBLE);
				}
	    		if (!isSingleChannel) {
	    			ivForCatBanner = (ImageView) phonePortFL.findViewById(R.id.phone_port_iv);
	    		}
    		}
    	}
    	
    	if (ivForCatBanner != null) {
			// The image bytes are decoded through a stream into a drawable; when the property is
			// absent, the image view keeps its current content.
			byte[] imageData = category.getPropertyBytes(m_activity, "banner1242");
			if (imageData != null) {
				BitmapDrawable bd = 
					new BitmapDrawable(m_activity.getResources(), new ByteArrayInputStream(imageData));
				ivForCatBanner.setImageDrawable(bd);
			}
    	}
    }
	/**
	 * Shows the tab or phone banner frame according to tab mode, hides the other, and returns the
	 * shown one; it uses banner_fl rather than the portrait-only frame, and the result is null
	 * when the layout lacks that id.
	 */
	public static FrameLayout getBanner(ViewGroup vg) {
		FrameLayout phoneFL = (FrameLayout) vg.findViewById(R.id.banner_fl);
		FrameLayout tabFL = (FrameLayout) vg.findViewById(R.id.banner_tab_fl);
		FrameLayout bannerFL;
		if (UBActivity.getTabMode()) {
			if (phoneFL != null) {
		    	phoneFL.setVisibility(View.GONE);
			}
			if (tabFL != null) {
				tabFL.setVisibility(View.VISIBLE);
			}
			bannerFL = tabFL;
		} else {
			if (phoneFL != null) {
	    		phoneFL.setVisibility(View.VISIBLE);
			}
			if (tabFL != null) {
				tabFL.setVisibility(View.GONE);
			}
    		bannerFL = phoneFL;
		}
		return bannerFL;
	}
}
