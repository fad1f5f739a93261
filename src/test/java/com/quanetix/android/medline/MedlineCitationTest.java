/*
 * Opens the first result of a MEDLINE search as the citation screen and checks what it loads from
 * the stub server, its Recent and favorite entries, the notes button, the graph and timeline views
 * with their help, recreation, and sharing and export. setUp signs in the sample account as the
 * standalone app and builds a bare activity that launches screens and owns the package manager.
 * openFirstResult runs a search, builds the results screen, taps the first citation row and builds
 * the screen that tap started.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.MedlineResultsActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A citation (page, Recent, favorite, notes, graph) and its share and export. */
@RunWith(RobolectricTestRunner.class)
public class MedlineCitationTest {

	/**
	 * Bare activity used as a launching context and, in offerShareTarget, for its package manager.
	 */
	private Activity home;
	/**
	 * The sample customer key, which every expected URL carries as its ck parameter.
	 */
	private String key;

	@Before
	public void setUp() throws Exception {
		// Synced with the sample account, set up as the standalone app, with the MEDLINE database
		// and profile singletons reset.
		MedlineEnv.install(RuntimeEnvironment.getApplication(), true, true);
		home = Robolectric.buildActivity(Activity.class).setup().get();
		key = MedlineEnv.key();
	}

	/** A search's first result, tapped: the citation screen. */
	private MedlineCitationActivity openFirstResult() throws Exception {
		SearchData sd = new SearchData("keywords=inhaled corticosteroid&st=M");
		UBActivity.openMedlineActivity(home, new MedlineCategory(home), sd);
		MedlResultsFrag f = MedlineSearchTest.results(MedlineEnv.next(home, MedlineResultsActivity.class));
		// Row 0 is the results header, so row 1 is the first citation.
		MedlineSearchTest.row(f, 1).performClick();
		return MedlineEnv.next(f.getActivity(), MedlineCitationActivity.class);
	}

	private static MedlCitationFrag frag(Activity a) {
		// Assumes the citation fragment is the first one the activity holds; the cast fails if it
		// is not.
		return (MedlCitationFrag) ((MedlineCitationActivity) a).getSupportFragmentManager().getFragments().get(0);
	}

	@Test
	public void citationPageIsShownKeptInRecentAndCanBeFavoritedAndNoted() throws Exception {
		MedlineCitationActivity a = openFirstResult();
		WebView wv = (WebView) a.findViewById(R.id.wv);
		assertEquals(MedlineEnv.base() + "apis/ncapi/3100001?ck=" + key, shadowOf(wv).getLastLoadedUrl());
		// Fetches the same URL directly to confirm that the stub serves this citation's title on
		// it.
		assertTrue(MedlineEnv.get("apis/ncapi/3100001?ck=" + key).contains("Inhaled corticosteroid dosing"));
		// Opening the page alone is enough for the database to hold the citation; this lookup
		// passes false as its last argument.
		assertTrue(MedlineDB.getDB(a).hasSavable("3100001", MedlineDB.SavableType.citation, false));

		a.findViewById(R.id.favorite_b).performClick();
		ArrayList<MedlineDBSavable> favs = new ArrayList<>();
		// Fills the list with favorites (true). The first entry must be this citation, so setup
		// leaves no other favorite ahead of it.
		MedlineDB.getDB(a).getSavables(favs, true, null, null);
		assertEquals("Inhaled corticosteroid dosing in adults with persistent asthma", favs.get(0).getDisplayString());

		// a highlight the page reported (what the note dialog sends back once saved)
		Message m = Message.obtain();
		m.what = 1;
		m.obj = new Note(Note.Type.MLU, 0, 0, 7, "Inhaled", Note.Color.yellow, System.currentTimeMillis(), "dose", "", "");
		// dispatchMessage runs the handler at once, so the notes button's state can be checked on
		// the next line without idling the looper.
		frag(a).notesHandler.dispatchMessage(m);
		assertTrue(a.findViewById(R.id.notes_b).isEnabled());
		a.findViewById(R.id.notes_b).performClick();
		Intent notes = shadowOf(a).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), notes.getComponent().getClassName());
		// The notes screen is told which citation it belongs to by its PMID.
		assertEquals("3100001", notes.getStringExtra(UBActivity.IntentExtraField.notes_record.name()));
	}

	@Test
	public void aTurnedScreenKeepsOneCitation() throws Exception {
		// A second controller built from the same intent, so recreate acts on a screen this test
		// fully controls.
		ActivityController<MedlineCitationActivity> c =
				Robolectric.buildActivity(MedlineCitationActivity.class, openFirstResult().getIntent()).setup();
		c.recreate();
		// After recreation exactly one fragment is present, so the restored fragment is not joined
		// by a second copy.
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void graphViewShowsProximityThenTimelineAndItsHelp() throws Exception {
		MedlineCitationActivity a = openFirstResult();
		// Opens citation 3100001 again, this time in grapherence_view mode, on top of the first
		// screen.
		UBActivity.openMedlineActivity(a, new MedlineCategory(a), new Citation(3100001, "Inhaled"), false, false, null,
				MedlCitationFrag.UIMode.grapherence_view, null);
		MedlineCitationActivity g = MedlineEnv.next(a, MedlineCitationActivity.class);
		WebView wv = (WebView) g.findViewById(R.id.wv);
		assertEquals(MedlineEnv.base() + "apis/pmidgvo/3100001.svg?ck=" + key, shadowOf(wv).getLastLoadedUrl());
		g.findViewById(R.id.timeline_tv).performClick();
		// The timeline view is the same SVG with t=d added, and the stub's timeline links to capi
		// pages.
		assertEquals(MedlineEnv.base() + "apis/pmidgvo/3100001.svg?t=d&ck=" + key, shadowOf(wv).getLastLoadedUrl());
		assertTrue(MedlineEnv.get("apis/pmidgvo/3100001.svg?t=d&ck=" + key).contains("apis/capi/"));

		g.findViewById(R.id.info_b).performClick();
		// The help is shown in a framework AlertDialog, not the support one imported above.
		android.app.AlertDialog help = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		WebView helpWv = (WebView) shadowOf(help).getView();
		assertEquals(MedlineEnv.base() + "apis/graph-help", shadowOf(helpWv).getLastLoadedUrl());
	}

	/** A share target the device offers for plain text, with the label the share list looks for. */
	private void offerShareTarget(String label, String pkg) {
		// The label is what the share list sorts and shows; the package name is what the sent
		// intent must target.
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = label;
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Share";
		ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = pkg;
		// Registered for ACTION_SEND with text/plain, which is the query the share list resolves.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
	}

	@Test
	public void shareSendsTheCitationTextAndExportHandsOnTheFile() throws Exception {
		offerShareTarget("Messaging", "org.example.sms");
		offerShareTarget("Gmail", "org.example.mail");
		MedlineCitationActivity a = openFirstResult();
		a.findViewById(R.id.share_b).performClick();
		final ListView targets = (ListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// Both registered targets appear, and nothing else is listed.
		assertEquals(2, targets.getAdapter().getCount());

		// By label G comes before M, so Gmail is at index 0 and Messaging at index 1.
		targets.performItemClick(null, 1, 1); // "Messaging" (sorted by label)
		// One-element array, so that the lambda below can store the intent it finds.
		final Intent[] sent = new Intent[1];
		// Waits because the send intent is started after work posted back to the main looper.
		MedlineEnv.waitFor(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals("org.example.sms", sent[0].getPackage());
		assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("Inhaled corticosteroid dosing in adults"));

		targets.performItemClick(null, 0, 0); // "Gmail": HTML text, then the export formats
		MedlineEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof SocialFormatListView);
		SocialFormatListView formats = (SocialFormatListView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		int medline = 0;
		while (!((MedlineFormat) formats.getAdapter().getItem(medline)).getFormat().equals("MEDLINE")) medline++;
		formats.performItemClick(null, medline, medline);
		MedlineEnv.waitFor(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
		// The export arrives as a stream from the app's file provider, not as inline text.
		Uri file = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.quanetix.android.fileprovider", file.getAuthority());
		// The file is looked up under the data directory's tmp/ folder by the Uri's last segment;
		// its name ends in the PMID with .txt.
		File exported = new File(UBActivity.getDataDir(a) + "tmp/", file.getLastPathSegment());
		assertTrue(exported.getName().endsWith("3100001.txt"));
		try (Scanner s = new Scanner(exported, "UTF-8")) {
			// A MEDLINE-format export starts with the PMID line.
			assertEquals("PMID- 3100001", s.nextLine());
		}
	}
}
