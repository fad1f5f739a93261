/*
 * DuplicateDrugsItem groups drug names that share one generic name, under a single drug id. The
 * names sit in a HashSet, so adding the same name twice leaves size unchanged.
 */
package com.quanetix.android.dif;

import java.util.HashSet;

public class DuplicateDrugsItem {
	private HashSet<String> drugs;
	private Integer drugid;
	private String genericName;
	
	public DuplicateDrugsItem(Integer drugid, String generic, String drug1) {
		this.drugid = drugid;
		this.genericName = generic;
		drugs = new HashSet<String>();
		drugs.add(drug1);
	}
	
	/**
	 * drugid stays null here, so getDrugId throws NullPointerException on unboxing until setDrugId
	 * runs.
	 */
	public DuplicateDrugsItem(String generic) {
		this.genericName = generic;
		drugs = new HashSet<String>();
	}
	
	public void addDrug(String name) {
		drugs.add(name);
	}
	
	public int size() {
		return drugs.size();
	}
	
	/**
	 * Compares only against the one stored id. The argument must be non-null.
	 */
	public boolean contains(Integer drugid) {
		return drugid.equals(this.drugid) ? true : false;
		
	}
	
	public String getGenericName() {
		return genericName;
	}
	
	public HashSet<String> getDrugs() {
		return drugs;
	}
	
	public void setDrugId(int id) {
		this.drugid = id;
	}
	
	public int getDrugId() {
		return drugid;
	}

}
