/*
 * Runs the standalone MEDLINE app from its main activity. Signed in, it checks the Browse and
 * About tabs, the links they open and the search tips. Signed out, it checks the intro slides and
 * a sign-in that first fails with a wrong password and then stores the account's key. start
 * installs the environment, lets the main activity hand over, and idles the looper past the splash
 * before the test touches the screen.
 */
package com.quanetix.android.medline;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineResultsActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import com.quanetix.stubs.SampleData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The standalone MEDLINE app: the Browse and About tabs and tips; sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MedlinePrimeTest {

	/** The app starts: its home hands over to MEDLINE at once. */
	private MedlineActivity start(boolean signedIn) throws Exception {
		// standalone is always true here; only the signed-in state changes between the tests.
		MedlineEnv.install(RuntimeEnvironment.getApplication(), signedIn, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MedlineActivity m = MedlineEnv.next(main, MedlineActivity.class);
		// Advances the main looper's clock by 10 s, so delayed splash work runs before the test
		// touches the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // past the splash
		return m;
	}

	@Test
	public void browseAndAboutTabsAndTips() throws Exception {
		MedlineActivity m = start(true);
		ViewFlipper vf = (ViewFlipper) m.findViewById(R.id.medl_vf);
		// The For You badge is shown only after background loading finishes, so the test waits for
		// it first.
		MedlineEnv.waitFor(() -> m.findViewById(R.id.medl_tab_for_you_badge_iv).getVisibility() == View.VISIBLE);

		m.findViewById(R.id.medl_browse_button_ll).performClick();
		// Browse is child 1 of the tab flipper.
		assertEquals(1, vf.getDisplayedChild());
		assertEquals("Browse", m.getSupportActionBar().getTitle());
		m.findViewById(R.id.favorites_rl).performClick();
		assertEquals(FavoritesActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.journals_rl).performClick();
		Intent journals = shadowOf(m).getNextStartedActivity();
		assertEquals(MedlineResultsActivity.class.getName(), journals.getComponent().getClassName());
		// The journals row opens the results screen with the journals flag set, not a search.
		assertTrue(journals.getBooleanExtra(UBActivity.IntentExtraField.medl_journals.name(), false));

		m.findViewById(R.id.medl_profile_button_ll).performClick();
		// The About page is filled in later, so the test waits until it has children.
		MedlineEnv.waitFor(() -> ((android.view.ViewGroup) m.findViewById(R.id.medl_profile_page_ll)).getChildCount() > 0);
		RecyclerView about = (RecyclerView) m.findViewById(R.id.medl_profile_page_ll).findViewById(R.id.rv);
		RecyclerView.ViewHolder account = about.getAdapter().createViewHolder(about, about.getAdapter().getItemViewType(2));
		// Position 2 is bound on its own, as in MedlineFeedsTest.bind, so that it can be clicked.
		about.getAdapter().bindViewHolder(account, 2); // "Your Account"
		account.itemView.performClick();
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra(UBActivity.IntentExtraField.url.name());
		// Removes the server base from the URL and collapses any doubled slash, so that
		// MedlineEnv.get can prepend the base again.
		assertTrue(MedlineEnv.get(url.substring(MedlineEnv.base().length()).replace("//", "/")).contains("Your account"));

		m.findViewById(R.id.medl_search_button_ll).performClick();
		// The info item on the search tab opens the search tips page in a dialog.
		shadowOf(m).clickMenuItem(R.id.action_info);
		WebView tips = (WebView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView();
		assertEquals(MedlineEnv.base() + "apis/medl_searchtips", shadowOf(tips).getLastLoadedUrl());
	}

	@Test
	public void signInGetsTheKeyFromTheSignInServiceAndOpensSearch() throws Exception {
		MedlineActivity m = start(false);
		ViewPager slides = (ViewPager) m.findViewById(R.id.vp);
		// Four intro slides, with the app's own circle indicator below them.
		assertEquals(4, slides.getAdapter().getCount());
		assertTrue(m.findViewById(R.id.circle_indicator) instanceof com.quanetix.android.view.CircleIndicator);

		m.findViewById(R.id.get_started_tv).performClick();
		// Get started flips to the sign-in page, which is child 1.
		assertEquals(1, ((ViewFlipper) m.findViewById(R.id.vf)).getDisplayedChild());
		WebView wv = (WebView) m.findViewById(R.id.sign_in_wv_fl).findViewById(R.id.wv);
		assertEquals(MedlineEnv.base() + "apis/medlsignin", shadowOf(wv).getLastLoadedUrl());
		// The stub's sign-in page posts its form to account-signin-api.
		assertTrue(MedlineEnv.get("apis/medlsignin").contains("action=\"account-signin-api\""));

		// the form posted: the web view reads the reply page through its DATAOUT object
		SampleData.Account account = MedlineEnv.account();
		FunctionCallInterceptor dataOut = (FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT");
		// Each attempt makes the same three calls in the same order: action URL, form data, then
		// the reply page.
		dataOut.setActionUrl(MedlineEnv.base() + "apis/account-signin-api");
		dataOut.processFormData("");
		dataOut.processHTML(MedlineEnv.get("apis/account-signin-api?email=" + account.email + "&password=wrong"));
		MedlineEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("The email or password is not correct.",
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// A refused sign-in leaves the stored key empty.
		assertEquals("", PropsLoader.getProperties(m).getCustomerKey());

		dataOut.setActionUrl(MedlineEnv.base() + "apis/account-signin-api");
		dataOut.processFormData("");
		dataOut.processHTML(MedlineEnv.get("apis/account-signin-api?email=" + account.email + "&password=" + account.password));
		// medl_vf exists only once the main MEDLINE screen is showing, which marks a successful
		// sign-in.
		MedlineEnv.waitFor(() -> m.findViewById(R.id.medl_vf) != null);
		// The stored key is the one the stub issues for this account.
		assertEquals(account.customerKey, PropsLoader.getProperties(m).getCustomerKey());
	}
}
