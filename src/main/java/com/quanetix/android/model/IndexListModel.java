package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * The entries of the index list on screen: the list of one tab (setIndexNode) or, after
 * enterSubIndex, of a sub-index, with a stack to come back out. The tapped row is shown selected
 * in tab mode.
 */
public class IndexListModel extends ListModel {
	private Activity activity;
	private ContentCategory category;
	private IndexManager indexManager;
	private Index curIndex = null;
	private int curIndexNode = -1;
	private Stack<Index> parents = new Stack<Index>();
	private int curSelectedItem = -1;

	public IndexListModel(Activity activity, ContentCategory category) {
		super();
		this.activity = activity;
		this.category = category;
		indexManager = new IndexManager();
		indexManager.read(activity, category.getName(), category instanceof DrugInteractionsCategory,
				PropsLoader.getCreatorId(activity));
	}

	public ContentCategory getCategory() {
		return category;
	}

	/** Shows the list of tab i (the tabs as IndexNodeModel numbers them, merged tabs included). */
	public void setIndexNode(int i) {
		curIndexNode = i;
		parents.clear();
		curIndex = indexManager.getIndex(i);
		curSelectedItem = -1;
		notifyDataSetChanged();
	}

	public void setCurSelectedItem(int position) {
		curSelectedItem = position;
	}

	public void enterSubIndex(IndexEntry ie) {
		if (curIndex == null)
			return;
		Index sub = curIndex.getSubIndex(ie, ie.getType());
		if (sub != null) {
			parents.push(curIndex);
			curIndex = sub;
			curSelectedItem = -1;
			notifyDataSetChanged();
		}
	}

	public void exitSubIndex() {
		if (!parents.isEmpty()) {
			curIndex = parents.pop();
			curSelectedItem = -1;
			notifyDataSetChanged();
		}
	}

	public boolean isAlphabetical() {
		return curIndex != null && curIndex.isAlphabetical();
	}

	/** Position of the first row starting with the text typed in the jump-to box, else -1. */
	public int findEntry(String s) {
		return curIndex == null ? -1 : curIndex.findEntry(s);
	}

	/**
	 * The entry for a record a tab opens directly; a tab whose record has no index row gets a plain
	 * record entry, so the caller always has one.
	 */
	public IndexEntry getIEFromCode(int code) {
		IndexEntry ie = null;
		for (int i = 0; ie == null && i < indexManager.getNumberOfTabs(); i++) {
			Index ind = indexManager.getIndex(i);
			if (ind != null)
				ie = ind.getEntryFromCode(code);
		}
		if (ie == null)
			ie = new IndexEntry("", code, 0, category.getCatCode(), null);
		return ie;
	}

	/** Reads the index again (after a sync), staying on the same tab. */
	public void reset() {
		indexManager = new IndexManager();
		indexManager.read(activity, category.getName(), category instanceof DrugInteractionsCategory,
				PropsLoader.getCreatorId(activity));
		if (curIndexNode >= 0)
			setIndexNode(curIndexNode);
		else
			notifyDataSetChanged();
	}

	public Vector<DrugInteraction> runInteractionsNoHTML(HashSet<IndexEntry> ies) {
		Index ind = indexManager.getIndex(0);
		return ind == null ? new Vector<DrugInteraction>() : ind.runInteractions(ies);
	}

	@Override
	public int getCount() {
		return curIndex == null ? 0 : curIndex.getSize();
	}

	@Override
	public Object getItem(int position) {
		return curIndex == null ? null : curIndex.getItem(activity, category, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		LinearLayout listItemLL = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		listItemLL.setVisibility(View.VISIBLE);
		rl.findViewById(R.id.in_app_action_item_rl).setVisibility(View.GONE);
		rl.findViewById(R.id.banner_ll).setVisibility(View.GONE);

		IndexEntry ie = (IndexEntry) getItem(position);
		boolean selected = position == curSelectedItem;
		listItemLL.setBackgroundResource(selected ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
		TextView tv = (TextView) listItemLL.findViewById(R.id.index_list_item_tv);
		tv.setTextColor(selected ? Color.WHITE : Color.BLACK);
		tv.setText(ie == null ? "" : ie.getName());
		ImageView iv = (ImageView) listItemLL.findViewById(R.id.index_list_item_iv);
		iv.setImageResource(ie != null && ie.isSubindex() ? R.drawable.index_expand : R.drawable.index_file);
		return rl;
	}
}
