/*
 * A DrugInteractionItem is one row of an interaction list, chosen by Type. It is either a drug
 * pair (ids, names, generics, classes) with an interaction code and severity, or a header that
 * carries only a severity and its display text. equals matches both generics without regard to
 * case, plus the code. equalsGenerics ignores which side each generic sits on. compareTo orders by
 * A's generic, then B's. flipDrugs swaps the two sides in place, and clone builds a new pair item.
 */
package com.quanetix.android.dif;

import android.app.Activity;

public class DrugInteractionItem implements Comparable<DrugInteractionItem>{
	private int druga, drugb,code;
	private String drugaName = "",drugbName = "",severity, severityText,drugaGeneric = "",drugbGeneric = "",drugAClass="",drugBClass="";
	/**
	 * Pair items built by the first constructor keep this default type.
	 */
	private Type type = Type.SIG_DIF_ITEM;
	
	public static enum Type { 
		SIG_DIF_ITEM, NAME_DIF_ITEM, SIG_HEADER_ITEM, NAME_HEADER_ITEM 
	}
	
	/**
	 * Generic names stay "" and the class names stay "" until their setters run, and severityText
	 * stays null.
	 */
	DrugInteractionItem(int drugAId, int drugBId, String drugaName, String drugbName, 
			int res, String severity1) {
		this.druga = drugAId;
		this.drugb = drugBId;
		this.drugaName = drugaName;
		this.drugbName = drugbName;
		this.code = res;
		this.severity = severity1;
	}
	
	/**
	 * Only drug B's generic is filled in here. Drug A's id stays 0 and its generic and name stay
	 * "".
	 */
	DrugInteractionItem(String drugbName, int res, Type _type, String severity1) {
		this.type = _type;
		this.code = res;
		this.drugbGeneric = drugbName;
		this.severity = severity1;
	}
	
	/**
	 * For SIG_HEADER_ITEM the display text is looked up in DIFDB by the severity key. Every other
	 * type shows the severity string itself.
	 */
	DrugInteractionItem(String severity1, Activity activity, Type type) {
		this.type = type;
		this.severity = severity1;
		if (type == Type.SIG_HEADER_ITEM) {
			severityText = DIFDB.getInstance(activity).getSeverityText(this.severity);
		}
		else {
			severityText = severity1;
		}
	}
	
	public void setDrugaGeneric(String drugAName) {
		// A null name is stored as "", so equals, compareTo and contains can call String methods
		// on these fields without a null check.
		this.drugaGeneric = drugAName == null ? "": drugAName;
	}
	
	public void setDrugbGeneric(String drugBName) {
		this.drugbGeneric = drugBName == null ? "": drugBName;
	}
	
	public void setDrugA(int drugAId) {
		this.druga = drugAId;
	}
	
	public void setDrugB(int drugBId) {
		this.drugb = drugBId;
	}
	public String getDrugaGeneric() {
		return drugaGeneric;
	}
	
	public String getDrugbGeneric() {
		return drugbGeneric;
	}
	public int getCode() {
		return code;
	}
	public int getDrugA() {
		return druga;
	}
	
	public int getDrugB() {
		return drugb;
	}
	
	public String getDrugNameA() {
		return drugaName;
	}
	
	public String getDrugNameB() {
		return drugbName;
	}
	
	public void setDrugNameA(String drugName) {
		this.drugaName = drugName;
	}
	
	public void setDrugNameB(String drugName) {
		this.drugbName = drugName;
	}
	
	/**
	 * True if either id matches, or if either name matches without regard to case. An item with
	 * druga 5 matches contains(5, "anything").
	 */
	public boolean contains(int drugId, String drugname) {
		return (this.getDrugA() == drugId || this.getDrugB() == drugId || 
				this.drugaName.equalsIgnoreCase(drugname) || this.drugbName.equalsIgnoreCase(drugname)) ? true : false;
	}
	
	/**
	 * This is an exact, case-sensitive match, unlike equals.
	 */
	public boolean contains(String generic) {
		return (this.getDrugaGeneric().equals(generic) || this.getDrugbGeneric().equals(generic)) ? true : false;
	}
	
	public void setSeverity(String severity1) {
		this.severity = severity1;
	}
	
	public String getSeverity() {
		return severity;
	}
	
	public String getSeverityText() {
		return severityText;
	}
	
	public void setSeverityText(String severityText1) {
		this.severityText = severityText1;
	}
	
 	public Type getType() {
		return type;
	}
	
	public void setType(Type type1) {
		this.type = type1;
	}
	
	public String getDrugAClass() {
		return drugAClass;
	}
	
	public void setDrugAClass(String s) {
		drugAClass = s;
	}
	
	public String getDrugBClass() {
		return drugBClass;
	}
	
	public void setDrugBClass(String s) {
		drugBClass = s;
	}
	
	@Override
	public boolean equals(Object item) {
		boolean result = false;
		// Generics are compared side by side, A with A and B with B, ignoring case, plus the code.
		// Ids, names, severity and type play no part.
		if ( item instanceof DrugInteractionItem  && 
				((DrugInteractionItem)item).getDrugaGeneric().equalsIgnoreCase(this.drugaGeneric) &&
				((DrugInteractionItem)item).getDrugbGeneric().equalsIgnoreCase(this.drugbGeneric) &&
				((DrugInteractionItem)item).getCode() == this.code	){
			result = true;
		}
		return result; 
			
	}
	
	public boolean equalsGenerics(DrugInteractionItem dii) {
		boolean result = false;
		// Case-sensitive, and the order of the two sides does not matter. An item with generics
		// (x, y) matches one with (y, x).
		if ( ( dii.getDrugaGeneric().equals(this.drugaGeneric) && dii.getDrugbGeneric().equals(this.drugbGeneric) ) ||
				( dii.getDrugaGeneric().equals(this.drugbGeneric) && dii.getDrugbGeneric().equals(this.drugaGeneric) )	) {
			result = true;
		}
		return result; 
			
	}
	
	@Override
	public String toString() {
		return "a[ " + druga + " " + drugaName + " " + drugaGeneric 
			+ "] b[" + drugb + " " + drugbName + " " + drugbGeneric 
			+ "] code: " + this.getCode() + " severity: " + this.getSeverity(); 
	}
	
	public boolean sameGeneric() {
		return (drugaGeneric.equals(drugbGeneric)) ? true : false;
	}
	
	@Override
	public int compareTo(DrugInteractionItem another) {
		// Compares A's generic first, ignoring case. Only on a tie does it compare B's generic, so
		// ("a","z") sorts before ("b","a").
		int result = this.getDrugaGeneric().toLowerCase().compareTo(another.getDrugaGeneric().toLowerCase());
		if (result == 0) {
			result = this.getDrugbGeneric().toLowerCase().compareTo(another.getDrugbGeneric().toLowerCase());
		}
		return result;
	}
	
	/**
	 * All eight values are read before any setter runs, so no side is overwritten before it has
	 * been copied. Code, severity and type stay unchanged.
	 */
	public void flipDrugs() {
		int tempDrugAId = this.getDrugA();
		int tempDrugBId = this.getDrugB();
		String tempDrugAName = this.getDrugNameA();
		String tempDrugBName = this.getDrugNameB();
		String tempDrugAGeneric = this.getDrugaGeneric();
		String tempDrugBGeneric = this.getDrugbGeneric();
		String tempDrugAClass = this.getDrugAClass();
		String tempDrugBClass = this.getDrugBClass();
		
		this.setDrugA(tempDrugBId);
		this.setDrugB(tempDrugAId);
		this.setDrugNameA(tempDrugBName);
		this.setDrugNameB(tempDrugAName);
		this.setDrugaGeneric(tempDrugBGeneric);
		this.setDrugbGeneric(tempDrugAGeneric);
		this.setDrugAClass(tempDrugBClass);
		this.setDrugBClass(tempDrugAClass);
	}
	
	/**
	 * Copies ids, names, code, severity and both classes. The generic names, type and severity
	 * text come from the constructor's defaults: "", SIG_DIF_ITEM and null.
	 */
	public DrugInteractionItem clone() {
		DrugInteractionItem nInter = new DrugInteractionItem(druga, drugb,
				drugaName, drugbName, code, severity);
		nInter.setDrugAClass(drugAClass);
		nInter.setDrugBClass(drugBClass);
		
		return nInter;
		
	}

}
