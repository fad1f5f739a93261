/*
 * An EffectItem holds one effect: its id, a combined text, a single-drug text, a flag choosing
 * between them, and a map of the involved drugs' ids to names. The constructor starts the map with
 * one drug, and addDrug adds more.
 */
package com.quanetix.android.dif;

import java.util.HashMap;

public class EffectItem {
	private boolean isSingleEffect = false;
	private String singleEffect;
	private int effectID;
	private String effect;
	/**
	 * Keyed by id, so adding an id already present replaces its name and does not increase size.
	 */
	private HashMap<Integer,String> drugs = new HashMap<Integer,String>();
	
	
	public EffectItem(int effectid,String singleEff,  String eff, Integer id, String name) {
		this.drugs.put(id, name);
		this.effectID = effectid;
		this.singleEffect = singleEff;
		this.effect = eff;
	}
	
	
	public void addDrug(Integer id, String name) {
		drugs.put(id, name);
	}
	
	public int size() {
		return drugs.size();
	}
	
	/**
	 * Scans every key. The result is the same as drugs.containsKey(drugid).
	 */
	public boolean contains(Integer drugid) {
		boolean result = false;
		for (Integer drug : drugs.keySet()) {
			if (drug.equals(drugid)) {
				result = true;
			}
		}
		return result;
	}
	
	public HashMap<Integer,String> getDrugs() {
		return drugs;
	}
	
	public String getEffect() {
		return effect;
	}
	
	public String getSingleEffect() {
		return singleEffect;
	}
	
	
	public boolean getIsSingleEffect() {
		return isSingleEffect;
	}
	public void setIsSingleEffect(boolean isSingleEffect) {
		this.isSingleEffect = isSingleEffect;
	}
}
