/*
 * Stub content server: the home screen's res.db rows (stubs/data/core/home.txt) and the core
 * pages' data (store.json, pages.json, messages.json), read at start. Called from
 * CoreRoutes.install, after every area's titles are built, so rows can name the sample titles.
 * A row type another area already serves (e.g. the sync area's SRT, MLC, ABT) is left to it.
 */
package com.quanetix.stubs;

import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CoreData {
	/** First id tried for the home rows; ids already taken are skipped. */
	static final int FIRST_ID = 9101;
	static JSONObject store, pages, messages;

	static void build(SampleData data) throws Exception {
		File dir = new File(data.dir, "core");
		store = json(new File(dir, "store.json"));
		pages = json(new File(dir, "pages.json"));
		messages = json(new File(dir, "messages.json"));

		Set<Integer> taken = new HashSet<>();
		Set<String> types = new HashSet<>();
		for (SampleData.Resource r : data.resources) {
			taken.add(r.id);
			types.add(r.type);
		}
		for (SampleData.Title t : data.titles)
			taken.add(t.code);
		int id = FIRST_ID;
		for (String line : Files.readAllLines(new File(dir, "home.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t", 2);
			String type = f[0], extra = f[1];
			if (types.contains(type))
				continue;	// another area already serves this row
			List<String> extras = new ArrayList<>();
			List<Integer> owners = new ArrayList<>();
			if (extra.equals("*")) {
				for (SampleData.Title t : data.titles) {
					extras.add(t.name);
					owners.add(t.code);
				}
			} else {
				extras.add(titles(data, extra));
				owners.add(0);
			}
			for (int k = 0; k < extras.size(); k++) {
				String e = extras.get(k);
				while (taken.contains(id) || id == 2)
					id++;
				SampleData.Resource r = new SampleData.Resource();
				r.id = id;
				taken.add(id);
				r.type = type;
				r.extra = e;
				r.title = owners.get(k);
				// An icon row's blob is the icon; a deck or web row's blob is its row's icon too.
				r.blob = type.equals("ICO") || type.equals("FCD") || type.equals("ICL") ? icon(e) : e.getBytes(StandardCharsets.UTF_8);
				data.resources.add(r);
			}
		}
	}

	/** Fills in {base} in the rows' extras once the server knows its address (see StubServer.start). */
	static void setBase(SampleData data, String baseUrl) {
		for (SampleData.Resource r : data.resources)
			if (r.extra.contains("{base}"))
				r.extra = r.extra.replace("{base}", baseUrl);
	}

	/** Replaces {title:CODE} by that title's name; a '^'-list drops codes with no title. */
	private static String titles(SampleData data, String extra) {
		StringBuilder out = new StringBuilder();
		for (String part : extra.split("\\^", -1)) {
			String p = part;
			int i;
			while ((i = p.indexOf("{title:")) >= 0) {
				int end = p.indexOf('}', i);
				int code = Integer.parseInt(p.substring(i + 7, end));
				String name = null;
				for (SampleData.Title t : data.titles)
					if (t.code == code)
						name = t.name;
				if (name == null) {
					p = null;
					break;
				}
				p = p.substring(0, i) + name + p.substring(end + 1);
			}
			if (p == null)
				continue;
			if (out.length() > 0)
				out.append('^');
			out.append(p);
		}
		return out.toString();
	}

	/** A 48x48 PNG in a colour taken from the name. */
	static byte[] icon(String name) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static JSONObject json(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
