package com.quanetix.android.medline;

/**
 * One export format of a citation: the label shown, the format name the server's ecittext takes
 * and the file extension of the file it returns.
 */
public class MedlineFormat {
	private final String label;
	private final String format;
	private final String ext;

	public MedlineFormat(String label, String format, String ext) {
		this.label = label;
		this.format = format;
		this.ext = ext;
	}

	public String getLabel() {
		return label;
	}

	public String getFormat() {
		return format;
	}

	public String getExtension() {
		return ext;
	}
}
