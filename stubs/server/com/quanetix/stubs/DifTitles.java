/*
 * Stub content server: builds the drug-interaction title 602 (SQL style) from the readable sources
 * in stubs/data/dif: title602.properties, title602.sql (pt, ct and the drugs, interactions,
 * severity and effects tables dif/DIFDB reads) and records/<id>.html (the monographs, the
 * significance key and the about page).
 */
package com.quanetix.stubs;

import java.io.File;

class DifTitles {
	static void build(SampleData data) throws Exception {
		ContentTitles.sqlTitle(data, new File(data.dir, "dif"), "title602", null, null);
	}
}
