/*
 * Supplies the rows of a drug-interaction ListView, loaded for the selected drugs and regrouped
 * under header rows, either by significance level or by drug name. refreshThreaded and
 * refreshWithSingleThreaded start a thread that posts a Runnable to the activity's UI thread. That
 * Runnable fills interactionItems from DIFSelectedDB and DIFDB, and a Handler then sorts the list,
 * notifies the view and signals the caller's Handler. The sort methods clear interactionItems and
 * replace it with a new list of synthetic header items, each followed by its members, and getView
 * styles each row by its Type. The static DIFDB.noInteractions list is rebuilt in tab mode and
 * appended by the sort paths.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class InteractionListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Null until a refresh assigns it, so getCount and getItem need a completed refresh first. The
	 * sort methods clear the old list and then point this field at a new one.
	 */
	private ArrayList<DrugInteractionItem> interactionItems;

	/**
	 * Set from the activity in the constructor, and called only on the significance refresh path.
	 */
	public InteractionsChangedListener mCallback;

	/**
	 * Chooses whether the refresh methods apply sortBySignificance or sortByName.
	 */
	public enum Sort{SIGNIFICANCE, NAME};

	// Container Activity must implement this interface
	public interface InteractionsChangedListener {
		public void onInteractionsChanged(int totalNumberInteractions, int numberSelected);
	}

	/**
	 * The cast means construction throws ClassCastException unless the activity implements
	 * InteractionsChangedListener.
	 */
	public InteractionListAdapter(Activity activity, Handler refreshDrugListView) {
		this.activity = activity;
		mCallback = (InteractionsChangedListener) activity;
	}

	@Override
	public int getCount() {
		return interactionItems.size();
	}

	@Override
	public Object getItem(int position) {
		return interactionItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever a sort reorders the rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For a position past the end, the passed convertView is returned unchanged.
		if(interactionItems.size() > position) {
			DrugInteractionItem interaction = interactionItems.get(position);
			// Each branch inflates a fresh row instead of reusing convertView, so per-type changes
			// such as padding, margins and typefaces always start from the layout defaults.
			if(interaction.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) {
				LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.interactions_list_item_rl, null);
				FrameLayout interactionFL = (FrameLayout) convertView.findViewById(R.id.interaction_fl);
				LinearLayout interactionLL = (LinearLayout) convertView.findViewById(R.id.interaction_ll);
				interactionLL.setPadding(0, 0, 0, 0);
				interactionFL.setBackgroundColor(getSignificanceColor(interaction.getSeverity()));
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				llp.setMargins(0, 0, 40, 0);
				TextView interactionText = (TextView) convertView.findViewById(R.id.drug_a_tv);
				interactionText.setLayoutParams(llp);
				// Headers for significance "2" get black text, and every other level gets white.
				if(interaction.getSeverity().equalsIgnoreCase("2")) {
					interactionText.setTextColor(Color.BLACK);
				} else {
					interactionText.setTextColor(Color.WHITE);
				}
				interactionText.setText(interaction.getSeverityText());
				ImageView selectedImage = (ImageView) convertView.findViewById(R.id.significance_iv);
				selectedImage.setImageResource(getSignificanceImage(interaction.getSeverity()));
			} else if(interaction.getType() == DrugInteractionItem.Type.NAME_HEADER_ITEM){
				LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.interactions_list_item_rl, null);
				FrameLayout interactionFL = (FrameLayout) convertView.findViewById(R.id.interaction_fl);
				LinearLayout interactionLL = (LinearLayout) convertView.findViewById(R.id.interaction_ll);
				interactionLL.setPadding(0, 0, 0, 0);
				interactionFL.setBackgroundColor(activity.getResources().getColor(R.color.dif_name_header));
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				llp.setMargins(0, 0, 40, 0);
				TextView interactionText = (TextView) convertView.findViewById(R.id.drug_a_tv);
				interactionText.setTextColor(Color.WHITE);
				// The name header reads as the label, an optional class of drug B in parentheses,
				// and a trailing "+" that leads into the partner rows below.
				if(!interaction.getDrugBClass().equals("")) {
					interactionText.setText(DIFActivity.drugReplaces(interaction.getSeverityText()) + " (" + interaction.getDrugBClass() + ") +");
				} else {
					interactionText.setText(DIFActivity.drugReplaces(interaction.getSeverityText()) + " +");
				}
				interactionText.setLayoutParams(llp);
			} else if(interaction.getType() == DrugInteractionItem.Type.NAME_DIF_ITEM) {
				LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.interactions_list_item_rl, null);
				TextView drugNameA = (TextView) convertView.findViewById(R.id.drug_a_tv);
				TextView drugNameB = (TextView) convertView.findViewById(R.id.drug_b_tv);
				drugNameA.setTypeface(null, Typeface.BOLD);
				drugNameB.setTypeface(null, Typeface.BOLD);
				String bRealName = interaction.getDrugbGeneric();
				SpannableString realB = new SpannableString(DIFActivity.drugReplaces(bRealName));
				// A gray class suffix is added only when a class exists and differs from the
				// generic name, ignoring case. A generic "abc" with class "ABC" therefore shows
				// just "abc".
				if(!interaction.getDrugBClass().equals("") && !interaction.getDrugBClass().equalsIgnoreCase(interaction.getDrugbGeneric())) {
					realB = makeClassGray(DIFActivity.drugReplaces(bRealName), " (" + DIFActivity.drugReplaces(interaction.getDrugBClass()) + ")");
				} 
				drugNameB.setText(realB);
				ImageView selectedImage = (ImageView) convertView.findViewById(R.id.significance_iv);
				selectedImage.setImageResource(getSignificanceImage(interaction.getSeverity()));
			} else {
				LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.interactions_list_item_rl, null);
				TextView drugNameA = (TextView) convertView.findViewById(R.id.drug_a_tv);
				TextView drugNameB = (TextView) convertView.findViewById(R.id.drug_b_tv);
				drugNameA.setTypeface(null, Typeface.BOLD);
				drugNameB.setTypeface(null, Typeface.BOLD);
				String aRealName;
				String bRealName;
				// When the generic name is empty, the display falls back to the drug's own name,
				// for both A and B.
				if(interaction.getDrugaGeneric().equals("")) {
					aRealName = interaction.getDrugNameA();
				} else {
					aRealName = interaction.getDrugaGeneric();
				}
				if(interaction.getDrugbGeneric().equals("")) {
					bRealName = interaction.getDrugNameB();
				} else {
					bRealName = interaction.getDrugbGeneric();
				}
				SpannableString realA = new SpannableString(DIFActivity.drugReplaces(aRealName));
				SpannableString realB = new SpannableString(DIFActivity.drugReplaces(bRealName));
				boolean addNewline = false;

				// If either side gets a class suffix, a line break follows the " + " separator, so
				// "a (c) + b" is shown as "a (c) + " on one line and "b" on the next.
				if(!interaction.getDrugAClass().equals("") && !interaction.getDrugAClass().equalsIgnoreCase(interaction.getDrugaGeneric())) {
					realA = makeClassGray(DIFActivity.drugReplaces(aRealName), " (" + DIFActivity.drugReplaces(interaction.getDrugAClass()) + ")");
					addNewline = true;
				} 
				if(!interaction.getDrugBClass().equals("") && !interaction.getDrugBClass().equalsIgnoreCase(interaction.getDrugbGeneric())) {
					realB = makeClassGray(DIFActivity.drugReplaces(bRealName), " (" + DIFActivity.drugReplaces(interaction.getDrugBClass()) + ")");
					addNewline = true;
				}
				// Rows with severity "N" show only drug A, without a partner.
				if(interaction.getSeverity().equalsIgnoreCase("N")) {
					drugNameA.setText(realA);
				} else {
					drugNameA.setText(TextUtils.concat(realA, " + " + (addNewline ? "\n" : ""), realB));
				}
			}
		}
		return convertView;
	}

	/**
	 * Reloads the interactions of the selected drugs, sorts them by sort, notifies the list, then
	 * sends an empty message to postThreadHandler2. The loading happens inside runOnUiThread, so
	 * the new thread only hands the work to the UI thread. The Handler built here binds to the
	 * calling thread's Looper, so callers must run on a Looper thread.
	 */
	public void refreshThreaded(final Sort sort, final Handler postThreadHandler2) {
		Log.i("diftag", "interactionListAdapter refreshThreaded");
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// what carries the selected-drug count set by the loader.
				int numSelected = msg.what;
				if(sort == Sort.NAME) {
					sortByName(null);
				} else if(sort == Sort.SIGNIFICANCE){
					// The listener gets the interaction count before sortBySignificance adds
					// header rows and no-interaction rows. The NAME path never calls the listener.
					mCallback.onInteractionsChanged(interactionItems.size(), numSelected);
					sortBySignificance(true);
				}
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				Log.i("diftag", "interactionListAdapter refreshThreaded done");
				postThreadHandler2.sendEmptyMessage(0);
				return true;
			}
		});

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
						msg.what = selectedDB.size();
						DIFDB difDB = DIFDB.getInstance(activity);
						ArrayList<String> selectedCodes = selectedDB.getSelectedDrugCodes(activity);
						HashMap<String, Drug> drugItems = selectedDB.getSelectedDrugItems(activity, false);
						interactionItems = difDB.getInteractions(selectedCodes, drugItems);
						//FOLLOWING IF STATEMENT DOES TAB/TABLET SPECIFIC FUNCTION
						if(UBActivity.getTabMode()) {
							// The static list is emptied and then replaced. Outside tab mode it is
							// left as it was, and those are the items the sort methods append.
							DIFDB.noInteractions.clear();
							ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(null);
							ArrayList<EffectItem> effects = difDB.getAdditiveEffects(selectedCodes, false);
							DIFDB.noInteractions = DIFDB.getNoInteractions(activity, interactionItems, duplicates, effects);
						}
						// Sending a message defers sorting and notification to a later turn of the
						// same thread's message queue.
						postThreadHandler.sendMessage(msg);
					}
				});
			}
		}); 
		t.start(); 
	}

	/**
	 * Replaces the rows with the interactions of one drug, across every code found by its name,
	 * then sorts them. It sends the raw count to refreshInteractionBanner, signals
	 * postShowSingleHandler, and queues notifyDataSetChanged after both.
	 */
	public void refreshWithSingleThreaded(final Drug drug, final Sort sort, final Handler refreshInteractionBanner, final Handler postShowSingleHandler) {

		final Handler dataChangedHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				notifyDataSetChanged();
				return true;
			}
		});

		new Thread() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (interactionItems != null) interactionItems.clear();
						DIFDB difDB = DIFDB.getInstance(activity);
						ArrayList<String> drugids = difDB.getAllDrugCodesByName(drug);
						interactionItems = difDB.getInteractionsForSingleDrug(drugids, drug.getName());
						Message msg = new Message();
						// The count is taken before sorting, so it excludes header rows.
						msg.what = interactionItems.size();
						if(sort == Sort.NAME) {
							// Passing the drug limits name headers to that drug's own generics and
							// skips the no-interaction section.
							sortByName(drug);
						} else if(sort == Sort.SIGNIFICANCE){
							// false keeps the no-interaction rows out of single-drug results.
							sortBySignificance(false);
						}
						refreshInteractionBanner.sendMessage(msg);
						postShowSingleHandler.sendEmptyMessage(0);
						dataChangedHandler.sendEmptyMessage(0);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Rebuilds the list as groups in the fixed order X, 1, 2, 3, N, ignoring case. Each non-empty
	 * group gets one SIG_HEADER_ITEM followed by its items in InteractionComparator ALPHA order.
	 * Items with any other severity are dropped. For severities 2, X, 2 the result is [header X,
	 * X, header 2, 2, 2]. With addNoInteractions, DIFDB.noInteractions is appended first, so those
	 * items land in matching groups.
	 */
	public void sortBySignificance(boolean addNoInteractions) {
		String[] sigLevels = new String[] { "X", "1", "2", "3", "N" };
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempSeverityItems = new ArrayList<DrugInteractionItem>();
		if(addNoInteractions) {
			interactionItems.addAll(DIFDB.noInteractions);
		}

		for(String severity : sigLevels) {
			boolean first = true;
			for(DrugInteractionItem dii : interactionItems) {
				if(dii.getSeverity().equalsIgnoreCase(severity)) {
					// A header is added only once, for the first match in a level, so empty levels
					// get no header.
					if(first) {
						tempInteractionItems.add(new DrugInteractionItem(severity, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM));
						first = false;
					}
					tempSeverityItems.add(dii);
				}
			}
			Collections.sort(tempSeverityItems, new InteractionComparator(InteractionComparator.SORT.ALPHA));
			tempInteractionItems.addAll(tempSeverityItems);
			// The scratch list is reused for each level and must be cleared so items don't carry
			// into the next group.
			tempSeverityItems.clear();
		}
		interactionItems.clear(); 
		interactionItems = tempInteractionItems; //these items have headers
	}
	
	/**
	 * Builds one NAME_HEADER_ITEM per distinct "generic (class)" label. Under each label it lists
	 * every interaction whose A or B label matches, ignoring case, as a copy that carries the
	 * partner drug and the partner's class. With a null drug, both sides of every interaction get
	 * headers and the no-interaction section is appended. Otherwise only generics found among
	 * drug.getDrugs() values do. Example: an interaction between "a" and "b" with class "c" yields
	 * header "a" with row "b", and header "b (c)" with row "a".
	 */
	public void sortByName(Drug drug) {
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();	
		ArrayList<String> tempGenerics = new ArrayList<String>();
		// This natural ordering of DrugInteractionItem fixes the row order inside every header.
		Collections.sort(interactionItems);

		for(DrugInteractionItem dii : interactionItems) {
			if(drug != null) {
				if(drug.getDrugs().containsValue(dii.getDrugaGeneric())) {
					tempGenerics.add(dii.getDrugaGeneric() + (!dii.getDrugAClass().equals("") ? " (" + dii.getDrugAClass() + ")" : ""));
				}
				if(drug.getDrugs().containsValue(dii.getDrugbGeneric())) {
					tempGenerics.add(dii.getDrugbGeneric() + (!dii.getDrugBClass().equals("") ? " (" + dii.getDrugBClass() + ")" : ""));
				}
			} else {
				tempGenerics.add(dii.getDrugaGeneric() + (!dii.getDrugAClass().equals("") ? " (" + dii.getDrugAClass() + ")" : ""));
				tempGenerics.add(dii.getDrugbGeneric() + (!dii.getDrugBClass().equals("") ? " (" + dii.getDrugBClass() + ")" : ""));
			}
		}
		Collections.sort(tempGenerics, String.CASE_INSENSITIVE_ORDER);
		// After a case-insensitive sort, the LinkedHashSet drops exact duplicate labels and keeps
		// the sorted order. Labels that differ only in case stay separate.
		LinkedHashSet<String> genericDrugs = new LinkedHashSet<String>(tempGenerics);
		for(String genericName : genericDrugs) {
			tempInteractionItems.add(new DrugInteractionItem(genericName, activity, DrugInteractionItem.Type.NAME_HEADER_ITEM));
			for(DrugInteractionItem dii : interactionItems) {
				// The source item is retyped in place, so each copy, built from dii.getType(), is
				// a NAME_DIF_ITEM.
				dii.setType(DrugInteractionItem.Type.NAME_DIF_ITEM);
				String aGenericClass = dii.getDrugaGeneric() + (!dii.getDrugAClass().equals("") ? " (" + dii.getDrugAClass() + ")" : "");
				String bGenericClass = dii.getDrugbGeneric() + (!dii.getDrugBClass().equals("") ? " (" + dii.getDrugBClass() + ")" : "");
				// With else-if, an interaction whose two labels both match adds only one copy.
				if(aGenericClass.equalsIgnoreCase(genericName)) {
					DrugInteractionItem diiToAdd = new DrugInteractionItem(dii.getDrugbGeneric(), dii.getCode(), dii.getType(), dii.getSeverity());
					diiToAdd.setDrugBClass(dii.getDrugBClass());
					tempInteractionItems.add(diiToAdd);
				} else if(bGenericClass.equalsIgnoreCase(genericName)) {
					DrugInteractionItem diiToAdd = new DrugInteractionItem(dii.getDrugaGeneric(), dii.getCode(), dii.getType(), dii.getSeverity());
					diiToAdd.setDrugBClass(dii.getDrugAClass());
					tempInteractionItems.add(diiToAdd);
				} 
			}
		}
		interactionItems.clear();
		interactionItems = tempInteractionItems;
		if(drug == null) {
			sortAndAddNoInteractions();
		}
	}
	
	/**
	 * Appends an "N" header and then the static no-interaction items sorted alphabetically. If no
	 * item has severity "N", nothing is appended.
	 */
	private void sortAndAddNoInteractions() {
		String[] sigLevels = new String[] { "N" };
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempSeverityItems = new ArrayList<DrugInteractionItem>();
		for(String severity : sigLevels) {
			boolean first = true;
			for(DrugInteractionItem dii : DIFDB.noInteractions) {
				if(dii.getSeverity().equalsIgnoreCase(severity)) {
					if(first) {
						tempInteractionItems.add(new DrugInteractionItem(severity, activity, DrugInteractionItem.Type.SIG_HEADER_ITEM));
						first = false;
					}
					tempSeverityItems.add(dii);
				}
			}
			Collections.sort(tempSeverityItems, new InteractionComparator(InteractionComparator.SORT.ALPHA));
			tempInteractionItems.addAll(tempSeverityItems);
			tempSeverityItems.clear();
		}
		interactionItems.addAll(tempInteractionItems);
	}

	/**
	 * Severity "1" and any unlisted value keep the significance1 icon. A null severity throws,
	 * because a switch on a String dereferences it.
	 */
	private int getSignificanceImage(String severity) {
		int iconResId = R.drawable.significance1;
		switch(severity) {
		case "X":
			iconResId = R.drawable.significancex;
			break;
		case "1":
			//do nothing
			break;
		case "2":
			iconResId = R.drawable.significance2;
			break;
		case "3":
			iconResId = R.drawable.significance3;
			break;
		case "N":
			iconResId = R.drawable.significance_none;
			break;
		}
		return iconResId;
	}

	/**
	 * Unlisted severities use the significance1 color.
	 */
	private int getSignificanceColor(String severity) {
		int significanceColor;
		switch(severity) {
		case "X":
			significanceColor = activity.getResources().getColor(R.color.significanceX);
			break;
		case "1":
			significanceColor = activity.getResources().getColor(R.color.significance1);
			break;
		case "2":
			significanceColor = activity.getResources().getColor(R.color.significance2);
			break;
		case "3":
			significanceColor = activity.getResources().getColor(R.color.significance3);
			break;
		case "N":
			significanceColor = activity.getResources().getColor(R.color.significance_none);
			break;
		default:
			significanceColor = activity.getResources().getColor(R.color.significance1);
			break;
		}
		return significanceColor;
	}

	/**
	 * Grays only the appended class text. For "abc" and " (d)" the span covers indices 3 to 7 of
	 * "abc (d)".
	 */
	private SpannableString makeClassGray(String drugGeneric, String drugClass) {		
		SpannableString spannableGeneric = new SpannableString(drugGeneric+drugClass);
		spannableGeneric.setSpan(new ForegroundColorSpan(Color.GRAY), drugGeneric.length(), drugClass.length() + drugGeneric.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableGeneric;
	}

	public void setDrugItems(ArrayList<DrugInteractionItem> interactionItems) {
	}

}
