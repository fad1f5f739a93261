/*
 * A Drug holds one drug's id, name, generic name, class name and a selection flag, plus a map from
 * drug ids to generic names. The constructor seeds that map with the drug's own id. addDrug adds
 * more ids, and contains, the quoted generic list and the id list all read from the map. Sorting
 * compares generic names without regard to case.
 */
package com.quanetix.android.dif;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Drug implements Comparable<Drug> {
	private int id = -1;
	private String name = "";
	private String genericName = "";
	private String className ="";
	private boolean isSelected = false;
	/**
	 * Keyed by drug id. The constructor puts the drug's own id here, so contains(getId()) is true
	 * right after construction. Later setId or setGenericName calls do not update this map.
	 */
	private HashMap<Integer,String> drugs = new HashMap<Integer,String>();
	
	
	public Drug(int id, String name, String genericName) {
		this.id = id;
		this.name = name;
		this.genericName = genericName;
		this.drugs.put(id, genericName);
	}
	
	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setGenericName(String genericName) {
		this.genericName = genericName;
	}
	public String getGenericName() {
		return genericName;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	public String getClassName() {
		return className;
	}
	public String toString() {
		return getId() + " " + getName() + " " + getGenericName() + " " + getClassName();
	}
	
	public boolean contains(Integer drugid) {
		return drugs.containsKey(drugid);
	}
	
	public void addDrug(Integer id, String name) {
		drugs.put(id, name);
	}
	
	/**
	 * Wraps each generic in single quotes and joins them with ", ", in HashMap iteration order.
	 * For {5:"aspirin", 7:"ibuprofen"} the result is "'aspirin', 'ibuprofen'". The regex removes
	 * only the final separator, and an empty map gives "".
	 */
	public String getAllGenericsAsCommaSeparatedList() {
		String names = "";
		for (String name: drugs.values()) {
			names += "'" + name + "'" + ", ";
		}
		return names.replaceAll(", $", "");
	}
	
	/**
	 * Each key becomes a decimal string, in map iteration order.
	 */
	public ArrayList<String> getDrugIdsAsArrayList() {
		ArrayList<String> drugIds = new ArrayList<String>();
		for (Map.Entry<Integer,String> drugItem: drugs.entrySet()) {
			drugIds.add("" + drugItem.getKey());
		}
		return drugIds;
	}
	
	/**
	 * Returns the field itself, so a caller that changes this map changes this drug.
	 */
	public HashMap<Integer,String> getDrugs() {
		return drugs;
	}
	
	@Override
	public int compareTo(Drug another) {
		// Only the generic name is compared, so two drugs with the same generic rank equal
		// whatever their ids or names.
		int result = this.getGenericName().toLowerCase().compareTo(another.getGenericName().toLowerCase());
		return result;
	}
	
	

}
