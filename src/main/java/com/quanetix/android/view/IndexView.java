/*
 * Shows a content category's index as a stack of pages in a ViewFlipper. Page 0 lists index nodes,
 * or journals for a journal category, and each later page is an index list pushed when the user
 * opens a node or subindex. Choices are reported through indexItemHandler: obj is a URL and arg1
 * is a catind type, or the message is empty when a new page opens. Titles go through
 * updateActionBarHandler, with obj set to a name, or null at the top level. All pages share one
 * indexListModel, and curPage must move in step with its enterSubIndex/exitSubIndex calls.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.UBAndroid.AnalyticsView;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IndexView extends ViewFlipper {

	/**
	 * Jump-to box and fast scroll appear only for alphabetical lists with at least this many
	 * entries, so 59 entries hide them and 60 show them.
	 */
	private static final int MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;
	
	private UBActivity activity;
	/**
	 * Category name last loaded; update rebuilds the models only when a differently named category
	 * arrives.
	 */
	private String catName = ""; //name of the corresponding content category
	private IndexNodeModel indexNodeModel;
	private IndexListModel indexListModel;
	private Handler indexItemHandler;
	private Handler updateActionBarHandler;
	private String indexNodeName;
	/**
	 * Index of the displayed child: 0 is the node list, 1 a node's index list, 2 and up subindex
	 * levels.
	 */
	private int curPage = 0;
	private View.OnClickListener searchOCL = null;
	private EditText curJumpToET;
	/**
	 * Set on every touch of an index list and cleared on click or back-fling, so item clicks not
	 * preceded by a touch are ignored.
	 */
	private boolean listTapped = false;
	private FavsAndHistoryFullView fahfv = null;
	/**
	 * URL last sent for an index entry; in tab mode, tapping the same entry again does not resend
	 * it.
	 */
	private String curURL = "";
	private boolean singleChannel;
	private ListView nodeLV;
		
	//for the fast-scroll preview
    private Class<?> indexListViewClass;
    private Method setFastScrollAlwaysVisibleMethod;
	
	public IndexView(Context context) {
		super(context);
	}
	
	/**
	 * Inflates a drawer layout in single-channel mode and a linear layout otherwise, wires node
	 * clicks, adds it as child 0, then calls update to build the models; both handlers are used
	 * unchecked.
	 */
	public IndexView(final UBActivity act, final ContentCategory category, Handler indexItemH, Handler updateActionBarH) {
		super(act);
		this.activity = act;
		this.indexItemHandler = indexItemH;
		this.updateActionBarHandler = updateActionBarH;
		
		View indexNodeLayout = null;
		this.singleChannel = UBActivity.isSingleChannel(this.activity);
		if (this.singleChannel) {
			indexNodeLayout = (DrawerLayout) this.activity.getLayoutInflater().inflate(R.layout.index_node_sc_layout, null);
		} else {
			indexNodeLayout = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.index_node_layout, null);
		}
		
		this.nodeLV = (ListView) indexNodeLayout.findViewById(R.id.index_node_lv);
		this.nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are Journal, InAppAction or, in every other case, cast to IndexNode.
				Object item  = parent.getAdapter().getItem(position);
				if (item instanceof Journal) {
					Message msg = new Message();
					// A journal opens its record URL built from its id and "0", with no catind
					// type in arg1.
					msg.obj = IndexRecord.getUrl(((Journal) item).getId(), "0");
					indexItemHandler.sendMessage(msg);
				} else if (item instanceof InAppAction) {
					InAppAction iaa = (InAppAction) item;
					Log.i("UB_BILLING", "IV google type: " + iaa.getGoogleType());
					Log.i("UB_BILLING", "IV prod id:" + iaa.getProductId());
					Log.i("UB_BILLING", "IV url:" + iaa.getUrl());
					Log.i("UB_BILLING", "IV price:" + iaa.getPrice());
					// A purchase hands the InAppAction back to the calling activity as
					// RESULT_FIRST_USER and closes this activity.
					Intent intent = new Intent();
					intent.putExtra(UBActivity.IntentExtraField.iap_buy.name(), iaa);
					activity.setResult(Activity.RESULT_FIRST_USER, intent);
					activity.finish();
				} else {
					IndexNode node = (IndexNode) item;
					
					// Favorites, history and notes nodes are recognised by their localized display
					// names and open a separate activity instead of a page.
					boolean isFav =  node.getName().equals(UBActivity.getFavoritesString(activity));
					boolean isHistory =  node.getName().equals(activity.getString(R.string.history));
					boolean isNotes = node.getName().equals(activity.getString(R.string.notes_category_title));
					
					if (isFav || isHistory || isNotes) {
						UBActivity.openFavoritesActivity(activity, isFav, isHistory, isNotes);
						
					} else {
						//node links directly to a record
						int iNodeCode = node.getCode();
						if (iNodeCode > 0) {
							// The entry for the code supplies the catind type sent in arg1; it is
							// used without a null check.
							IndexEntry ie = indexListModel.getIEFromCode(iNodeCode);
							Message msg = new Message();
							msg.obj = IndexRecord.getUrl(iNodeCode, "0");
							msg.arg1 = ie.getCatindType();
							indexItemHandler.sendMessage(msg);
						} else {
							
							indexNodeName = node.getName();
							// The clicked list position goes through getRealIndexNodePosition
							// before selecting the node in the shared list model.
							indexListModel.setIndexNode(indexNodeModel.getRealIndexNodePosition(position));
							
							
							setUpIndexListLayout(indexNodeName, category);
							// The page is built before showNext, since showNext only moves when a
							// later child exists; the empty message that follows signals that a
							// list opened.
							showNext();
		
							Message msg = new Message();
							indexItemHandler.sendMessage(msg);
							UBAndroid app = ((UBAndroid) activity.getApplication());
							app.logFirebaseAnalyticsEvent(AnalyticsView.index_view, category.getName(), IndexView.this.getClass().getSimpleName(), indexNodeName);
							msg = new Message();
							msg.obj = indexNodeName;
							// Setting the target and calling sendToTarget delivers the node name
							// as the new action bar title.
							msg.setTarget(updateActionBarHandler);
							msg.sendToTarget();
						}
					}
				}
			}
		});
		
		addView(indexNodeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		update(category);	
	}
	
	public void update(ContentCategory category) {
		// Same-named categories keep their pages and models untouched.
		if (!catName.equals(category.getName())) {
			//first time loading or switching to a different category
			catName = category.getName();
			
			showFirst();
			// After returning to page 0, every later page is removed so the stack restarts from
			// the node list.
			while (getChildCount() > 1)
				removeViewAt(1);
			
			this.indexNodeName = "";
			
			this.indexNodeModel = new IndexNodeModel(this.activity, category);
			// Journal categories display a JournalListModel, yet indexNodeModel is still built and
			// used for node position lookups.
			this.nodeLV.setAdapter(category instanceof JournalCategory
					? new JournalListModel(this.activity, (JournalCategory) category) : this.indexNodeModel);
			this.indexListModel = new IndexListModel(this.activity, category);
			
		}
	}

	public void updateFavsAndHistory() {
		// Does nothing until a favorites-and-history view is held.
		if (this.fahfv != null) {
			this.fahfv.initialize(this.activity, null);
		}
	}

	/**
	 * Appends an index list page for the current state of indexListModel. Pages after curPage are
	 * removed first: at curPage 1 with three children, child 2 is dropped and the new page becomes
	 * child 2. Callers then call showNext.
	 */
	private void setUpIndexListLayout(String indexNodeName, final ContentCategory category) {
		RelativeLayout indexListLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.index_list_layout, null);
			
		while (getChildCount()-1 > curPage) {
			removeViewAt(getChildCount()-1);
		}
					
		addView(indexListLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		FrameLayout fl = (FrameLayout) indexListLayout.findViewById(R.id.index_list_fl);
		
		final ListView indexListView = (ListView) this.activity.getLayoutInflater().inflate(R.layout.lv, null);
				
		fl.addView(indexListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		indexListView.setAdapter(indexListModel);
		
		indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, final int position, long arg3) {
				//only load the next page after a real tap on the list
				if (listTapped) {
					listTapped = false;
					IndexEntry ie = (IndexEntry) indexListModel.getItem(position);
					
					// In tab mode the tapped row stays highlighted, and invalidation redraws the
					// other rows without it.
					if (UBActivity.getTabMode()) {
						indexListModel.setCurSelectedItem(position);
						//remove highlighting from other sub-index items
						indexListModel.notifyDataSetInvalidated();
					}
					
					// Clears the newest page's jump-to text before leaving.
					if (curJumpToET != null) {
						curJumpToET.setText("");
					}
					
					// A subindex moves the shared model one level down and pushes a page for it.
					if (ie.isSubindex()) {
						indexListModel.enterSubIndex(ie);
						setUpIndexListLayout(ie.getName(), category);
						showNext();
						Message msg = new Message();
						indexItemHandler.sendMessage(msg);
						String catName = category.getName();
						UBAndroid app = ((UBAndroid) activity.getApplication());
						app.logFirebaseAnalyticsEvent(
								AnalyticsView.index_view, catName, IndexView.this.getClass().getSimpleName(), ie.getName());
						msg = new Message();
						msg.obj = ie.getName();
						msg.setTarget(updateActionBarHandler);
						msg.sendToTarget();
					} else {
						String ieUrl = ie.getUrl();
						int catIndType = ie.getCatindType();
						//in tab mode, an already selected url is not loaded again,
						//unless the entry's catind type is 2
						if (!ieUrl.equals(getCurURL()) || 
								!UBActivity.getTabMode() || catIndType == 2) {
							setCurURL(ieUrl);
							Message msg = new Message();
							msg.obj = ieUrl;
							msg.arg1 = catIndType;
							indexItemHandler.sendMessage(msg);
						}
					}
				}
			}
		});
		
		RelativeLayout jumpToGroup = (RelativeLayout) indexListLayout.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText) indexListLayout.findViewById(R.id.jump_to_edit_text);
		
		//show jump-to EditText only for index levels that are alphabetized, and
		//have more than a certain number of entries
		if (this.indexListModel.isAlphabetical() && this.indexListModel.getCount() >= IndexView.MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO) {
			//show list view fast-scroll
			indexListView.setFastScrollEnabled(true);
			
			//Get the Method Reference of setFastScrollAlwaysVisible Method
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				//necessary to apply this code for API Level 12 and above	       
				try {
	            
					indexListViewClass = Class.forName("android.widget.ListView");
					setFastScrollAlwaysVisibleMethod = indexListViewClass.getMethod("setFastScrollAlwaysVisible", boolean.class);
				            
					//Invoke the Method on the index list view
					setFastScrollAlwaysVisibleMethod.invoke(indexListView, true);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

			jumpToGroup.setVisibility(View.VISIBLE);
			
			// Final copy so this watcher keeps its own page's EditText after curJumpToET moves to
			// a newer page.
			final EditText jumpToET = curJumpToET;
			curJumpToET.addTextChangedListener(new TextWatcher() {
				private String formerJumpToText = "";
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					// Saves the text before each edit so a non-matching edit can be undone.
					formerJumpToText = s.toString();
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String newText = s.toString();
					//only jump for non-empty text; restore the former text if nothing matches
					if (newText.length() > 0) {
						// findEntry gives a row index or a negative value. If "Q" matched but "Qz"
						// does not, the text returns to "Q" with the cursor at the end. Setting it
						// fires this watcher again with the restored text.
						int newIndex = indexListModel.findEntry(newText);
						
						if (newIndex < 0) {
							jumpToET.setText(formerJumpToText);
							jumpToET.setSelection(jumpToET.getText().length());
						} else {
							if (indexListView != null) {
								indexListView.setSelection(newIndex);
							}
						}
					}
				}
	
				@Override
				public void afterTextChanged(Editable e) {
				}
			});
		
		} else {
			jumpToGroup.setVisibility(View.GONE);
		}	
			
		//set up the swipe gesture to go from the index list back to the main index items;
		//the gesture is handled in an OnTouchListener on the list view
		DisplayMetrics dm = UBActivity.getDisplayMetrics(this.activity);
		// Thresholds come from density in pixels: at 320 dpi the vertical drift limit and minimum
		// speed are 640, and the minimum distance is a quarter of the view width (270 px on a
		// 1080-px screen, 77 in tab mode).
		final int SWIPE_MAX_OFF_PATH = 2 * dm.densityDpi;
		final int SWIPE_MIN_DISTANCE = getViewWidth(this.activity) / 4;
		final int SWIPE_THRESHOLD_VELOCITY = 2 * dm.densityDpi;
    	class FavsHistGestureListener extends GestureDetector.SimpleOnGestureListener {
    	 
    		@Override
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    			try {
    				// Too much vertical travel is taken as scrolling and consumed without
    				// navigating.
    				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
    					//may be vertical scrolling
    					return true;
    				}
    		        // right swipe
    				if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    					//return to main Index item
    					goBack();
    					listTapped = false;
    				} 
    			} catch (Exception e) {
    			}
    			return true;
    		}
    	}
		
    	final GestureDetector gd = new GestureDetector(new FavsHistGestureListener());
    	
		indexListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves scrolling and clicks to the ListView while the detector
				// watches for flings.
				listTapped = true;
				gd.onTouchEvent(event);
				return false;
			}
		});
	}			
	
	/**
	 * Tab mode uses a fixed 310 width; otherwise the full display width in pixels.
	 */
	private int getViewWidth(UBActivity activity2) {
		int viewWidth = 0;
		if (UBActivity.getTabMode()) {
			viewWidth = 310;
		} else {
			viewWidth = UBActivity.getDisplayMetrics(activity2).widthPixels;
		}
		return viewWidth;
	}

	public void showFirst() {
		//go back to the initial view
		while (curPage > 0) {
			showPrevious();
		}
	}
	
	public void showNext() {
		// Stops at the last child so curPage never passes the child count; animations are set
		// before flipping.
		if (curPage < getChildCount()-1) {
				setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
				setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
			curPage++;
			super.showNext();
		}
	}
	
	public void showPrevious() {
		if (curPage > 0) {
				setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
				setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
			curPage--;
			super.showPrevious();
		}
	}
	
	public boolean canGoBack() {
		//return true if the index view is scrolled to a category and thus the user can go back to the main index item list
		return curPage > 0;
		
	}
	
	/**
	 * Sends a title and then steps back one page. Above page 1 the model leaves one subindex and
	 * the title returns to the node name at any depth; on page 1 the selection is cleared and the
	 * title is null. On page 0 it still sends a null title, but showPrevious does not move.
	 */
	public void goBack() {
		Message msg = new Message();
		if (curPage > 1) {
			//viewing item category index list
			this.indexListModel.exitSubIndex();
			String catName = this.indexListModel.getCategory().getName();
			UBAndroid app = ((UBAndroid) this.activity.getApplication());
			app.logFirebaseAnalyticsEvent(AnalyticsView.index_view, catName, getClass().getSimpleName(), this.indexNodeName);
			msg.obj = this.indexNodeName;
		} else if (curPage == 1) {
			//viewing main index list
			this.indexListModel.setCurSelectedItem(-1);
			msg.obj = null;
		}
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
		showPrevious();
	}
	
	/**
	 * Repeats goBack until page 0, undoing each subindex level in the model along the way.
	 */
	public void goAllTheWayBack() {
		//go all the way back to the main index item list
		while(canGoBack()) {
			goBack();
		}
	}

	public EditText getCurJumpToEditText() {
		return this.curJumpToET;
	}
	
	public void setCurURL(String curURL) {
		this.curURL = curURL;
	}
	
	public String getCurURL() {
		return this.curURL;
	}
	
	/**
	 * Opens node number indexNodeNum directly, with no position mapping, on top of the current
	 * page. It then sends the same empty message and title as a tapped node.
	 */
	public void setIndexNode(ContentCategory category, int indexNodeNum) {
		//go into the index node that the current content category view is viewing
		IndexNode iNode = this.indexNodeModel.getIthIndexNode(indexNodeNum);
		this.indexNodeName = iNode.getName();
		this.indexListModel.setIndexNode(indexNodeNum);
		setUpIndexListLayout(null, category);
		showNext();
		Message msg = new Message();
		indexItemHandler.sendMessage(msg);
		msg = new Message();
		msg.obj = iNode.getName();
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
	}
	
	public void notifyListModelChange() {
		// Resets the shared list model once one exists.
		if (this.indexListModel != null) {
			this.indexListModel.reset();
		}
	}
}
