package com.quanetix.android.resource;

/**
 * One interaction of the older interactions index: two drug names, the significance level (1 is
 * the most significant) and the record code of its monograph.
 */
public class DrugInteraction {
	private int code;
	private int signif;
	private String drugAName;
	private String drugBName;

	public DrugInteraction(int code, int signif, String drugAName, String drugBName) {
		this.code = code;
		this.signif = signif;
		this.drugAName = drugAName;
		this.drugBName = drugBName;
	}

	public int getSignif() {
		return signif;
	}

	public String getDrugAName() {
		return drugAName;
	}

	public String getDrugBName() {
		return drugBName;
	}

	public int getCode() {
		return code;
	}
}
