/*
 * Keeps one shared map from a key, built from the category name or resource id plus size, to the
 * CatIcon made for it, so icons decoded from resources are reused. getCatIcon chooses how to build
 * an icon from the category's concrete type and paints it into the given ImageView.
 * getCatIconFromName does the same when only a name is known. Only icons that go through resource
 * lookup are stored, while icons for fixed drawables are rebuilt on each call.
 */
package com.quanetix.android.images;

import android.app.Activity;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;

import java.util.HashMap;

public class CatImageCache extends HashMap<String, CatIcon> {

	private static final long serialVersionUID = 5622644606489384411L;

	private static CatImageCache instance = null;

	/**
	 * Created lazily on first use and then shared by all callers.
	 */
	public static CatImageCache getCatImageCache() {
		if (instance == null) {
			instance = new CatImageCache();
		}
		return instance;
	}

	/**
	 * Get a ContentCategory icon and set it as the image in the ImageView.
	 * <p>
	 * We install this into the original ImageView to keep intact whatever
	 * Layout options may have been used to create it.
	 */
	public ImageView getCatIcon(Activity activity, Category cat, ImageView iv, boolean largeIcon) {
		if (cat != null) {
			CatIcon ci;
			int resId;

			// Only web categories put a resource id into the key; every other type is keyed by
			// name.
			if (cat instanceof WebCategory) {
				resId = ((WebCategory) cat).getResId();
			} else {
				resId = -1;
			}
			String catName = cat.getName();
			String key = constructKey(cat.getName(), resId, largeIcon);
			// A hit reuses the stored icon, and the type checks below run only on a miss.
			if (containsKey(key)) {
				ci = get(key);
				ci.setImageViewImage(iv);
			} else {
				// Favorites, history and notes use built-in drawables and are not cached.
				if (cat instanceof FavoritesCategory) {
					ci = new CatIcon(R.drawable.ic_favorites);
					ci.setImageViewImage(iv);
				} else if (cat instanceof HistoryCategory) {
					ci = new CatIcon(R.drawable.ic_history);
					ci.setImageViewImage(iv);
				} else if (cat instanceof NotesCategory) {
					ci = new CatIcon(R.drawable.notes_category_icon);
					ci.setImageViewImage(iv);
				} else if (cat instanceof GraspCategory) {
					// First try the images found by name; if that fell back to the default icon,
					// retry with the category's own resource id. The second icon is cached even if
					// it also fell back, so the lookup is not repeated.
					ci = new CatIcon(activity, catName, -1, largeIcon);
					boolean success = ci.setImageViewImage(iv);
					if (!success) {
						ci = new CatIcon(activity, catName, ((GraspCategory) cat).getResId(), largeIcon);
						ci.setImageViewImage(iv);
					}
					put(key, ci);
				} else if (cat instanceof MedlineCategory) {
					// The Foru check has to come before the plain Medline switch, because both
					// kinds are handled in this MedlineCategory branch.
					if (cat instanceof ForuCategory) {
						ForuCategory fc = (ForuCategory) cat;
						switch (fc.getForuType()) {
						case foru_journals:
							if (largeIcon)
								ci = new CatIcon(R.drawable.ic_prime_foru_journals_tab);
							else
								ci = new CatIcon(R.drawable.ic_prime_foru_journals);
							break;
						default:
							if (largeIcon)
								ci = new CatIcon(R.drawable.ic_prime_foru_category_tab);
							else
								ci = new CatIcon(R.drawable.ic_prime_foru_category);
						}
					} else {
						MedlineCategory mc = (MedlineCategory) cat;
						switch (mc.getIconType()) {
						case favs_citation:
							ci = new CatIcon(R.drawable.medl_favs_citation_icon);
							break;
						case favs_search:
							ci = new CatIcon(R.drawable.medl_favs_search_icon);
							break;
						case notes_citation:
							ci = new CatIcon(R.drawable.medl_favs_citation_icon);
							break;
						default:
							if (largeIcon)
								ci = new CatIcon(R.drawable.ic_prime_foru_search_tab);
							else
								ci = new CatIcon(R.drawable.ic_prime_foru_search);
						}
					}
					// Medline icons are fixed drawables and are not cached.
					ci.setImageViewImage(iv);
				} else if (cat instanceof WebCategory) {
					ci = new CatIcon(activity, catName, ((WebCategory) cat).getResId(), largeIcon);
					ci.setImageViewImage(iv);
					put(key, ci);
				} else {
					ci = new CatIcon(activity, catName, -1, largeIcon);
					ci.setImageViewImage(iv);
					put(key, ci);
				}
			}
		}
		// A null category leaves the ImageView untouched.
		return iv;
	}

	/**
	 * Get an icon where we know the category name and don't have a Category instance to back it up with.
	 */
	public ImageView getCatIconFromName(Activity activity, String catName, ImageView iv, boolean largeIcon) {
		CatIcon ci;
		// Always keyed by name, so a web category looked up here gets an entry separate from the
		// one getCatIcon stores under its resource id.
		String key = constructKey(catName, -1, largeIcon);
		if (containsKey(key)) {
			ci = get(key);
			ci.setImageViewImage(iv);
		} else {
			ci = new CatIcon(activity, catName, -1, largeIcon);
			ci.setImageViewImage(iv);
			put(key, ci);
		}
		return iv;
	}

	/**
	 * Resource id 37 with a large image gives "37-lrg"; name "Drugs" with resId -1 and a small
	 * image gives "Drugs".
	 */
	private String constructKey(String catName, int resId, boolean largeImage) {
		String key;
		if (resId != -1)
			key = "" + resId + (largeImage ? "-lrg" : "");
		else
			key = catName + (largeImage ? "-lrg" : "");
		return key;
	}

}
