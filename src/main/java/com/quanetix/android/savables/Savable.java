package com.quanetix.android.savables;

import com.quanetix.android.view.FavsAndHistoryView;

/**
 * A tab of the favorites / notes / recents screen that can be (re)filled from its store.
 */
public interface Savable {
	/**
	 * Fills the tab; with onlyUpdate the existing adapters are only refreshed.
	 */
	void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate);

	void save();
}
