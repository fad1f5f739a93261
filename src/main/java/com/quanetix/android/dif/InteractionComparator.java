/*
 * InteractionComparator orders DrugInteractionItems. ALPHA uses the items' generic-name order, and
 * DATE returns 0, so a stable sort keeps the existing order.
 */
package com.quanetix.android.dif;

import java.util.Comparator;

public class InteractionComparator implements Comparator<DrugInteractionItem>{
	public static enum SORT {
		ALPHA,DATE
	}
	SORT s = SORT.ALPHA;
	public InteractionComparator(SORT s) {
		this.s = s;
	}
	 public int compare(DrugInteractionItem f1,DrugInteractionItem f2) {
		 int result = 0;
		 if (s == SORT.ALPHA) {
			 result = f1.compareTo(f2);
		 }
		 return result;
	 }
}
