package com.quanetix.android.index;

/**
 * One tab of a category's index: its name and, when the tab opens a record directly instead of a
 * list, that record's code (greater than 0).
 */
public class IndexNode {
	private String name;
	private int code = 0;

	public IndexNode(String name) {
		this.name = name;
	}

	public IndexNode(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public boolean isRecord() {
		return code > 0;
	}

	public String toString() {
		return name;
	}
}
