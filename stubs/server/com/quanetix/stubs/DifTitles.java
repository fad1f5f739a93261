/*
 * Stub content server: builds the drug-interaction title 602 (SQL style) from the readable sources
 * in stubs/data/dif: dif.sql (the drugs, interactions, severity and effects tables dif/DIFDB reads)
 * and records/<id>.html (the monographs, the significance key and the about page, as ct rows).
 */
package com.quanetix.stubs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

class DifTitles {
	static final int CATCODE = 602;
	static final String NAME = "Drug Interactions";
	static final int MASK_RESID = 5602;

	static void build(SampleData data) throws Exception {
		File dir = new File(data.dir, "dif");
		Map<String, String> props = new LinkedHashMap<>();
		props.put("interactionskey", "60221");
		props.put("about", "60222");
		SampleData.Title t = SqlTitles.build(data, CATCODE, NAME, MASK_RESID, dir, "dif.sql", props, null);
		data.titles.add(t);
	}
}
