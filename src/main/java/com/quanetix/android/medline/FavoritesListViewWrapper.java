/*
 * Builds the favorites screen: a root layout that holds either an empty-state panel or a list
 * backed by SavedListModel, and wires up an action bar found in the parent layout. A tap forwards
 * the tapped item to the submit handler. A long press shows the action bar, puts the model in
 * multiple-choice mode and toggles that item's check. Closing the bar or deleting the checked
 * items fades the parent out and returns the model to single choice. updateNumSelected pushes the
 * checked count to the label and to the action-bar handler, and leaves edit mode when the count
 * reaches zero.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class FavoritesListViewWrapper {

	private RelativeLayout rl;
	private LinearLayout noFavsLL;
	private RelativeLayout parentRL;
	private RelativeLayout favsActionBarRL;
	private Button deleteB;
	/**
	 * Receives an empty message with what 1 when at least one item is checked and 0 otherwise.
	 */
	private Handler updateActionBarHandler;

	private TextView numSelectedTV;
	/**
	 * Localized suffix put after the count in the label, giving for example "3 " plus this text.
	 */
	private String selectedStr;
	private SavedListModel savedListModel;
	private ListView lv;

	private Activity activity;

	/**
	 * parentRL must hold the views favs_action_bar_rl, close_b, delete_b and num_selected_tv,
	 * because each lookup result is used directly.
	 */
	public FavoritesListViewWrapper(final Activity activity, RelativeLayout parentRL, final Handler submitHandler, Handler updateActionBarHandler) {

		this.updateActionBarHandler = updateActionBarHandler;
		final LayoutInflater li = activity.getLayoutInflater();

		// ROOT rl
		rl = new RelativeLayout(activity);

		this.activity = activity;

		// NO FAVS LL
		noFavsLL = (LinearLayout) li.inflate(R.layout.medl_no_favs_ll, null);
		// The empty-state panel is added first and the list on top of it; updateFavsListVisibility
		// keeps exactly one of the two visible.
		rl.addView(
			noFavsLL,
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// FAVS LV
		lv = (ListView) li.inflate(R.layout.transparent_lv, null);

		favsActionBarRL = (RelativeLayout) parentRL.findViewById(R.id.favs_action_bar_rl);
		this.parentRL = parentRL;

		savedListModel = new SavedListModel(activity, true, this, submitHandler);
		lv.setAdapter(savedListModel);
		lv.setDividerHeight(0);

		rl.addView(lv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// setup the close button
		Button b = (Button) parentRL.findViewById(R.id.close_b);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideActionBar(activity);
			}
		});

		deleteB = (Button) parentRL.findViewById(R.id.delete_b);
		deleteB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion runs before hiding, so the checked set is removed while the model is
				// still in multiple-choice mode.
				savedListModel.deleteCheckedItems(activity, true);
				hideActionBar(activity);
			}
		});

		selectedStr = activity.getString(R.string.selected);
		numSelectedTV = (TextView) parentRL.findViewById(R.id.num_selected_tv);

		OnClickListener sortClickListener = new OnClickListener() {
			// Must match the positions handled in getItem and onItemClick: 0 is date added and 1
			// is title.
			private static final int NUM_WAYS_TO_SORT = 2;

			public void onClick(View v) {

				final Dialog dialog = new Dialog(activity, R.style.heading_dialog_style);
				LinearLayout rsLL = (LinearLayout) li.inflate(R.layout.list_dialog_ll, null);
				TextView headingTV = (TextView) rsLL.findViewById(R.id.heading_tv);
				headingTV.setText(activity.getString(R.string.sort_by));
				ListView lv = (ListView) rsLL.findViewById(R.id.lv);
				lv.setAdapter(new BaseAdapter() {

					public View getView(int position, View convertView, ViewGroup parent) {
						TextView tv;
						if (convertView == null) tv = (TextView) li.inflate(R.layout.medl_spinner_item, null);
						else tv = (TextView) convertView;

						tv.setText((String) getItem(position));
						return tv;
					}

					public long getItemId(int position) {
						return position;
					}

					// Any position other than 1 maps to date added, so position 0 shows the date
					// label.
					public Object getItem(int pos) {
						String str;
						switch (pos) {
							case 1:
								str = activity.getString(R.string.title);
								break;
							default:
								str = activity.getString(R.string.date_added);
						}

						return new String(str);
					}

					public int getCount() {
						return NUM_WAYS_TO_SORT;
					}
				});

				lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						// Uses the same position mapping as getItem, so the row the user sees is
						// the sort that runs.
						switch (position) {
							case 1:
								savedListModel.sortByTitle(activity);
								break;
							default:
								savedListModel.sortByDate(activity);
						}

						dialog.dismiss();
					}
				});

				if (rsLL != null) {

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(rsLL);
					dialog.setCanceledOnTouchOutside(true);
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);

					lp.height = calcDialogHeight(dm);
					// The width is 2.1 inches in pixels, but at least 40 pixels narrower than the
					// screen. At 320 dpi on a 720-pixel-wide screen this is min(672, 680) = 672.
					lp.width = Math.min((int) (2.1 * dm.densityDpi), dm.widthPixels - 40);

					lp.gravity = Gravity.CENTER;

					lp.dimAmount = 0.5f;
					lp.flags = LayoutParams.FLAG_DIM_BEHIND | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					// The second assignment replaces the first, so the window behind dims by 0.7.
					lp.dimAmount = 0.7f;

					dialog.getWindow().setAttributes(lp);
					dialog.show();

				}

			}

			// Allows about a third of an inch for each of three rows, so 0.99 inches, capped at
			// 2.1 inches. At 320 dpi this is min(316, 672) = 316 pixels.
			private int calcDialogHeight(DisplayMetrics dm) {
				int heightBasedOnNumItems = (int) (0.33 * 3 * dm.densityDpi);
				int defaultHeight = (int) (2.1 * dm.densityDpi);
				return Math.min(heightBasedOnNumItems, defaultHeight);
			}

		};
		savedListModel.setSortFavsOCL(sortClickListener);

		// CLICK
		savedListModel.setOnClick(new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				// arg1 carries the list position of the tapped row.
				int position = msg.arg1;

				MedlineDBSavable s = (MedlineDBSavable) savedListModel.getItem(position);

				// The submit handler gets a message whose obj is the saved item, with what and
				// args left at zero.
				Message m2 = new Message();
				m2.obj = s;
				submitHandler.sendMessage(m2);
				savedListModel.setCurSelectedItem(position);
				return false;
			}

		}));

		// LONG CLICK
		savedListModel.setOnLongClick(new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {

				// Rebuilds the options menu so it reflects edit mode.
				activity.invalidateOptionsMenu();

				int position = msg.arg1;
				// Shows the bar before toggling, so the model is already in multiple-choice mode
				// when the check changes.
				showActionBar(activity);

				savedListModel.setItemChecked(position, !savedListModel.isItemChecked(position));

				return false;
			}
		}));

		updateFavsListVisibility();

	}

	/**
	 * Does nothing unless the bar is visible, so repeated calls are harmless. The bar stays
	 * visible until the fade-out ends.
	 */
	private void hideActionBar(Context context) {

		if (favsActionBarRL.getVisibility() == View.VISIBLE) {

			Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			fadeOutAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					favsActionBarRL.setVisibility(View.GONE);

				}
			});
			// Single-choice mode is restored right away, before the fade finishes.
			savedListModel.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			parentRL.startAnimation(fadeOutAnim);
		}

	}

	/**
	 * Acts only when the bar is GONE. The bar becomes visible as soon as the fade-in starts.
	 */
	private void showActionBar(Activity activity) {
		if (favsActionBarRL.getVisibility() == View.GONE) {

			Animation fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
			fadeInAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					favsActionBarRL.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});

			savedListModel.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			parentRL.startAnimation(fadeInAnim);
		}

	}

	public RelativeLayout getView() {
		return rl;
	}

	public void notifyFavsListModelChanged(Activity activity) {
		savedListModel.notifyFavsListModelChanged(activity);
		updateFavsListVisibility();
	}

	/**
	 * Returns true only when the bar was visible and hiding has begun.
	 */
	public boolean exitEditMode() {
		boolean ret = false;
		if (favsActionBarRL.getVisibility() == View.VISIBLE) {
			hideActionBar(favsActionBarRL.getContext());
			ret = true;
		}
		return ret;
	}

	public void removeCheckedFavorites() {
		// The activity given to the constructor must be a UBActivity for this cast to succeed.
		savedListModel.deleteCheckedItems((UBActivity) activity, true);
	}

	/**
	 * With zero checked, edit mode is left and the label keeps its old text. The handler gets 0 in
	 * both branches whenever nothing is checked.
	 */
	public void updateNumSelected() {
		int n = savedListModel.getCheckedCount();
		if (n == 0) {
			exitEditMode();
		} else {
			numSelectedTV.setText("" + n + " " + selectedStr);
			deleteB.setEnabled(n > 0);
		}

		boolean enableActions = n > 0;
		updateActionBarHandler.sendEmptyMessage(enableActions ? 1 : 0);

	}

	public int getNumSelected() {
		return savedListModel.getCheckedCount();
	}

	/**
	 * Scrolls the list back to its first row.
	 */
	public void snapToTop() {
		lv.setSelection(0);
	}

	private void updateFavsListVisibility() {
		boolean hasFavs = savedListModel.hasFavorites();
		if (hasFavs) {
			noFavsLL.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		} else {
			noFavsLL.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}

	}

}
