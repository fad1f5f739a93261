/*
 * Runs a Medline search screen inside a given view group: a swipeable set of search forms with
 * tabs, a query field with a clear button, and, in standalone mode, a four-tab bottom bar that
 * flips between search, browse, for-you and profile pages. Construct it with the root view, then
 * call setup before anything else, since setup stores the activity, pager and adapter that the
 * other methods read. Submitting a query builds search data from the adapter for the current form
 * and either posts it to an optional handler or opens the Medline activity. Tab changes swap
 * flipper pages, create page content on first visit, retitle the action bar and report the new tab
 * to a second optional handler.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.MedlineCategory;

/**
 * Holds no state of its own beyond the fields below; every view is looked up through vg on each
 * use.
 */
public class MedlSearchContainer {

	/**
	 * Order matters: each ordinal is used as the ViewFlipper child index in both directions, and
	 * as the message code sent to the bottom tab handler, so the flipper's children must be in
	 * this order.
	 */
	public enum PrimeTab {
		search,
		browse,
		foru,
		profile
	}
	
	/**
	 * Root of the inflated screen; every findViewById call goes through it.
	 */
	private ViewGroup vg = null;
	private MedlSearchFragPagerAdapter msfpa;
	private MedlineCategory mc;
	/**
	 * When null, a search opens the Medline activity directly instead of posting a message.
	 */
	private Handler searchButtonHandler =		null;
	/**
	 * Optional; when set, receives the ordinal of each newly shown tab.
	 */
	private Handler bottomTabButtonHandler =	null;
	private ViewPager viewPager;
	private UBActivity activity;
	private boolean isPrimeStandalone, isTablet;
	/**
	 * Created only on the first visit to the for-you page on a phone; stays null on tablets, and a
	 * badge refresh notifies it only once it exists.
	 */
	private MedlResultsFrag foruMRF =		null;
	
	/**
	 * Only stores the view; setup must run before the other instance methods because activity,
	 * msfpa and viewPager are assigned there.
	 */
	public MedlSearchContainer(ViewGroup vg) {
		this.vg = vg;
	}
	
	/**
	 * Sets the action bar to the search tab first, then wires the form pager, tab strip, query
	 * field and clear button, and builds the bottom tabs only in standalone mode.
	 */
	public void setup(UBActivity a, FragmentManager fm, MedlineCategory medlCat, boolean isPrimeStandalone) {
		ActionBar ab = a.getSupportActionBar();
		setUpMedlineActionBar(a, ab, isPrimeStandalone, PrimeTab.search);
		mc = medlCat;
		activity = a;
		this.isPrimeStandalone = isPrimeStandalone;
		isTablet = UBActivity.getTabMode();
		
		msfpa =			new MedlSearchFragPagerAdapter(fm, this);
		viewPager =		(ViewPager)vg.findViewById(R.id.medl_search_forms_vp);
		viewPager.setAdapter(msfpa);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				EditText searchET = (EditText)vg.findViewById(R.id.medl_search_et);
				
				switch (position) {
				case 1:
					searchET.setHint(R.string.medl_search_edittext_hint_clinical);
					break;
				default:
					searchET.setHint(R.string.medl_search_edittext_hint_classic);
					break;
				}
			}
			
		});
		
		TabLayout tabLayout = (TabLayout) vg.findViewById(R.id.medl_tl);
		tabLayout.setupWithViewPager(viewPager);

		EditText searchET =	(EditText)vg.findViewById(R.id.medl_search_et);
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButtonClick(v);
					handled = true;
				}
				return handled;
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear button only while the field has text; clearing the text hides it
				// again through this same callback.
				final Button ib = (Button)vg.findViewById(R.id.clear_text_b);
				ib.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});

		Button ib = (Button)vg.findViewById(R.id.clear_text_b);
		// Hidden here because the watcher fires only on changes, not for the starting text.
		ib.setVisibility(View.GONE);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)vg.findViewById(R.id.medl_search_et)).setText("");
			}
		});
		
		// Non-standalone screens have no bottom tabs or browse squares, so none of that wiring is
		// done.
		if (isPrimeStandalone) {
			activity.getResources();
			initPrimeStandaloneTabs(a, medlCat);
		}
	}
	
	/**
	 * Binds the four browse squares (favorites, history and notes open the favorites screen with
	 * one flag each; journals opens the Medline activity), sizes them, shows the search tab as
	 * selected, attaches the four tab click handlers, loads badges and starts the keyboard
	 * listener.
	 */
	private void initPrimeStandaloneTabs(final UBActivity activity, final MedlineCategory medlCat) {
		RelativeLayout squareRL = (RelativeLayout)vg.findViewById(R.id.favorites_rl);
		squareRL.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UBActivity.openFavoritesActivity(activity, true, false, false); } });
		squareRL = (RelativeLayout)vg.findViewById(R.id.history_rl);
		squareRL.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UBActivity.openFavoritesActivity(activity, false, true, false); } });
		squareRL = (RelativeLayout)vg.findViewById(R.id.journals_rl);
		squareRL.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UBActivity.openMedlineActivity(activity, medlCat, null, true, false, null, null, null); } });
		squareRL = (RelativeLayout)vg.findViewById(R.id.notes_rl);
		squareRL.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { UBActivity.openFavoritesActivity(activity, false, false, true); } });
		
		setUpBrowseSquareSizes();
		
		final ImageView	tabSearchIV =	(ImageView)vg.findViewById(R.id.medl_tab_search_iv);
		final ImageView	tabBrowseIV =	(ImageView)vg.findViewById(R.id.medl_tab_browse_iv);
		final ImageView	tabForYouIV =	(ImageView)vg.findViewById(R.id.medl_tab_for_you_iv);
		final ImageView	tabProfileIV =	(ImageView)vg.findViewById(R.id.medl_tab_profile_iv);
		final TextView	tabSearchTV =	(TextView)vg.findViewById(R.id.medl_tab_search_tv);
		final TextView	tabBrowseTV =	(TextView)vg.findViewById(R.id.medl_tab_browse_tv);
		final TextView	tabForYouTV =	(TextView)vg.findViewById(R.id.medl_tab_for_you_tv);
		final TextView	tabProfileTV =	(TextView)vg.findViewById(R.id.medl_tab_profile_tv);
		
		// Starts with the search tab highlighted, matching the search action bar that setup
		// already applied.
		tabSearchIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_search_selected));
		tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_browse_unselected));
		tabForYouIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_for_you_unselected));
		tabProfileIV.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_medl_tab_profile_unselected));

		int selectedTextColor =		ContextCompat.getColor(activity, R.color.medl_text_color);
		int unselectedTextColor =	ContextCompat.getColor(activity, R.color.bottom_tab_unselected_color);
		tabSearchTV.setTextColor(selectedTextColor);
		tabBrowseTV.setTextColor(unselectedTextColor);
		tabForYouTV.setTextColor(unselectedTextColor);
		tabProfileTV.setTextColor(unselectedTextColor);
		
		final LinearLayout tabSearchLL =	(LinearLayout)vg.findViewById(R.id.medl_search_button_ll);
		final LinearLayout tabBrowseLL =	(LinearLayout)vg.findViewById(R.id.medl_browse_button_ll);
		final LinearLayout tabForYouLL =	(LinearLayout)vg.findViewById(R.id.medl_for_you_button_ll);
		final LinearLayout tabProfileLL =	(LinearLayout)vg.findViewById(R.id.medl_profile_button_ll);
		final ViewFlipper	medlVF =		(ViewFlipper)vg.findViewById(R.id.medl_vf);
		
		tabSearchLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current tab is read back from the flipper's displayed child through the enum
				// ordinals, so tapping the tab already shown does nothing.
				PrimeTab currentPage = PrimeTab.values()[medlVF.getDisplayedChild()];
				if (currentPage != PrimeTab.search) {
					Context context = v.getContext();
					
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_selected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					
					int selectedTextColor =		ContextCompat.getColor(context, R.color.medl_text_color);
					int unselectedTextColor =	ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					tabSearchTV.setTextColor(selectedTextColor);
					tabBrowseTV.setTextColor(unselectedTextColor);
					tabForYouTV.setTextColor(unselectedTextColor);
					tabProfileTV.setTextColor(unselectedTextColor);
					
					changeVFPage(PrimeTab.search);
				}
			}
		});
		// Same pattern as the search tab: repaint all four icons and labels with only browse
		// selected, then flip.
		tabBrowseLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPage = PrimeTab.values()[medlVF.getDisplayedChild()];
				if (currentPage != PrimeTab.browse) {
					Context context = v.getContext();
					
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_selected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					
					int selectedTextColor =		ContextCompat.getColor(context, R.color.medl_text_color);
					int unselectedTextColor =	ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					tabSearchTV.setTextColor(unselectedTextColor);
					tabBrowseTV.setTextColor(selectedTextColor);
					tabForYouTV.setTextColor(unselectedTextColor);
					tabProfileTV.setTextColor(unselectedTextColor);
					
					changeVFPage(PrimeTab.browse);
				}
			}
		});
		// Same pattern with only for-you selected; changeVFPage also builds that page on the first
		// visit and hides its badge.
		tabForYouLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPage = PrimeTab.values()[medlVF.getDisplayedChild()];
				if (currentPage != PrimeTab.foru) {
					Context context = v.getContext();
					
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_selected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_unselected));
					
					int selectedTextColor =		ContextCompat.getColor(context, R.color.medl_text_color);
					int unselectedTextColor =	ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					tabSearchTV.setTextColor(unselectedTextColor);
					tabBrowseTV.setTextColor(unselectedTextColor);
					tabForYouTV.setTextColor(selectedTextColor);
					tabProfileTV.setTextColor(unselectedTextColor);
					
					changeVFPage(PrimeTab.foru);
				}
			}
		});
		// Same pattern with only profile selected; changeVFPage adds the profile fragment on the
		// first visit.
		tabProfileLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeTab currentPage = PrimeTab.values()[medlVF.getDisplayedChild()];
				if (currentPage != PrimeTab.profile) {
					Context context = v.getContext();
					
					tabSearchIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_search_unselected));
					tabBrowseIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_browse_unselected));
					tabForYouIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_for_you_unselected));
					tabProfileIV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_medl_tab_profile_selected));
					
					int selectedTextColor =		ContextCompat.getColor(context, R.color.medl_text_color);
					int unselectedTextColor =	ContextCompat.getColor(context, R.color.bottom_tab_unselected_color);
					tabSearchTV.setTextColor(unselectedTextColor);
					tabBrowseTV.setTextColor(unselectedTextColor);
					tabForYouTV.setTextColor(unselectedTextColor);
					tabProfileTV.setTextColor(selectedTextColor);
					
					changeVFPage(PrimeTab.profile);
				}
			}
		});
		
		// Fetches badge state once the tabs exist, since the callback writes to the tab and square
		// image views.
		updatePrimeViews();
		
		// Runs on every layout pass of the tree, hiding the bottom tab bar while the soft keyboard
		// is up so it doesn't sit above the keyboard.
		vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout bottomButtonsLL = (LinearLayout)vg.findViewById(R.id.medl_bottom_buttons_ll);
				Rect r = new Rect();
				vg.getWindowVisibleDisplayFrame(r);
				int screenHeight = vg.getRootView().getHeight();
				 
				// r.bottom is the position of above soft keypad or device button. 
				// if keypad is shown, the r.bottom is smaller than that before. 
				int keypadHeight = screenHeight - r.bottom;
				// Treats a gap over 15% of the root height as the keyboard. Example: root 1920,
				// visible bottom 1100 gives 820 > 288, so the bar is hidden; a 120 pixel
				// navigation bar gives 120 < 288, so it stays visible.
				if (keypadHeight > screenHeight * 0.15) { 
					// keyboard is opened
					bottomButtonsLL.setVisibility(View.GONE);
				}
				else {
					// keyboard is closed
					bottomButtonsLL.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Lays the four squares out as a 2x2 grid: each gets two margin segments on its outer sides
	 * and one on the sides facing a neighbour, so the gap between squares (1+1) equals the outer
	 * edge (2). Does nothing outside standalone mode.
	 */
	public void setUpBrowseSquareSizes() {
		if (isPrimeStandalone) {
			RelativeLayout squareRL = (RelativeLayout)vg.findViewById(R.id.favorites_rl);
			setLayoutParamsForSquare(squareRL, 2, 2, 1, 1);
			squareRL = (RelativeLayout)vg.findViewById(R.id.history_rl);
			setLayoutParamsForSquare(squareRL, 1, 2, 2, 1);
			squareRL = (RelativeLayout)vg.findViewById(R.id.journals_rl);
			setLayoutParamsForSquare(squareRL, 2, 1, 1, 2);
			squareRL = (RelativeLayout)vg.findViewById(R.id.notes_rl);
			setLayoutParamsForSquare(squareRL, 1, 1, 2, 2);
		}
	}
	
	private void setLayoutParamsForSquare(RelativeLayout squareRL, int mCoefL, int mCoefT, int mCoefR, int mCoefB) {
		// Reads activity, so it needs setup to have run first.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int widthPix;
		// Tablets size the grid to a fixed 320dp column rather than the full screen width.
		if (UBActivity.getTabMode()) widthPix = (int)(320 * dm.density);
		else widthPix = dm.widthPixels;
		
		//cut the width by 32 segments so it's easier to work with...
		int marginSize = widthPix / 32;
		
		//two squares side by side, each leaving room for three margin segments
		int squareSize = (widthPix / 2) - ((marginSize * 3));
		
		// LinearLayout params, so the squares' parent must be a LinearLayout; width and height are
		// overwritten just below.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lllp.width = squareSize;
		lllp.height = squareSize;
		lllp.setMargins(marginSize * mCoefL, marginSize * mCoefT, marginSize * mCoefR, marginSize * mCoefB);
		squareRL.setLayoutParams(lllp);
	}
	
	/**
	 * Passes UBActivity.initForu a handler whose callback refreshes every badge from ForuProfile;
	 * does nothing outside standalone mode.
	 */
	public void updatePrimeViews() {
		if (isPrimeStandalone) {
			UBActivity.initForu(new Handler(new Handler.Callback() { public boolean handleMessage(Message msg) {
				int numFavsUpdated = ForuProfile.getInstance(activity).getTotalUpdatedForFavorites();
				int numJournalsUpdated = ForuProfile.getInstance(activity).getTotalUpdatedForU();
				boolean foruUpdated = ForuProfile.getInstance(activity).getTimelineUpdated();
				
				ImageView iv = (ImageView)vg.findViewById(R.id.medl_tab_browse_badge_iv);
				// The browse tab badge shows if either favorites or journals have updates; the
				// for-you badge depends only on the timeline flag.
				iv.setVisibility((numFavsUpdated > 0 || numJournalsUpdated > 0) ? View.VISIBLE : View.GONE);
				iv = (ImageView)vg.findViewById(R.id.medl_tab_for_you_badge_iv);
				iv.setVisibility(foruUpdated ? View.VISIBLE : View.GONE);
				iv = (ImageView)vg.findViewById(R.id.favorites_iv);
				iv.setImageResource(numFavsUpdated > 0 ? R.drawable.img_prime_browse_favorites_badged : R.drawable.img_prime_browse_favorites);
				iv = (ImageView)vg.findViewById(R.id.journals_iv);
				iv.setImageResource(numJournalsUpdated > 0 ? R.drawable.img_prime_browse_journals_badged : R.drawable.img_prime_browse_journals);
				// Lets an existing for-you list redraw with the refreshed data.
				if (foruMRF != null) foruMRF.notifyDataSetChanged();
				
				return false;
			}}), activity);
		}
	}
	
	/**
	 * Flips to the tab's page by ordinal and builds the for-you or profile content only while its
	 * container is empty, so revisiting a tab doesn't add a second copy. Then it reports the tab
	 * and retitles the action bar.
	 */
	private void changeVFPage(PrimeTab primeTab) {
		ViewFlipper medlVF =	(ViewFlipper)vg.findViewById(R.id.medl_vf);
		medlVF.setDisplayedChild(primeTab.ordinal());
		
		switch (primeTab) {
		case search :
			break;
		case browse :
			break;
		case foru :
			FrameLayout foruPageFL =	(FrameLayout)vg.findViewById(R.id.medl_for_you_page_fl);
			if (foruPageFL != null) {
				if (foruPageFL.getChildCount() == 0) {
					// The feed URL is only read by the phone branch; tablets show a static info
					// layout instead.
					String feedUrl = ForuCategory.getFeedUrl(activity, mc);
					if (isTablet) {
						ViewGroup foruInfoVG = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.medl_tablet_foru_info, null);
						foruPageFL.addView(foruInfoVG);
						Toolbar toolbar = (Toolbar)foruInfoVG.findViewById(R.id.toolbar);
						// Hides the info layout's own toolbar, since the activity's action bar
						// already shows the title.
						toolbar.setVisibility(View.GONE);
					}
					else {
						foruMRF =		new MedlResultsFrag();
						Bundle extras =	new Bundle();
						extras.putParcelable("medlCat", mc);
						// Without a feed URL, no list type argument is added and the fragment gets
						// only the category.
						if (feedUrl != null) {
							extras.putString("feedUrl", feedUrl);
							extras.putInt("listType", MedlResultsFrag.CitListType.foru_feed.ordinal());
						}
						foruMRF.setArguments(extras);
						activity.getSupportFragmentManager().beginTransaction().add(R.id.medl_for_you_page_fl, foruMRF).commit();
					}
				}
			}
			ImageView iv = (ImageView)vg.findViewById(R.id.medl_tab_for_you_badge_iv);
			// Viewing the for-you page clears its badge, whether or not the page was just built.
			iv.setVisibility(View.GONE);
			break;
		case profile :
			LinearLayout profilePageLL = (LinearLayout)vg.findViewById(R.id.medl_profile_page_ll);
			if (profilePageLL != null) {
				if (profilePageLL.getChildCount() == 0) {
					MedlProfileFrag mpf =		new MedlProfileFrag();
					activity.getSupportFragmentManager().beginTransaction().add(R.id.medl_profile_page_ll, mpf).commit();
				}
			}
			break;
		}
		
		// The message code is the tab's ordinal, matching the enum order.
		if (bottomTabButtonHandler != null) bottomTabButtonHandler.sendEmptyMessage(primeTab.ordinal());
		
		ActionBar ab = activity.getSupportActionBar();
		// Always passes true here, because only standalone screens have bottom tabs.
		setUpMedlineActionBar(activity, ab, true, primeTab);
	}
	
	/**
	 * Chooses one of four bar setups: a null tab means the sign-in bar, search shows the banner
	 * custom view, the other tabs show a plain text title, and non-standalone screens get a custom
	 * toolbar with an up button.
	 */
	public static void setUpMedlineActionBar(Activity activity, ActionBar ab, boolean isPrimeStandalone, PrimeTab primeTab) {
		LayoutInflater li = activity.getLayoutInflater();
		
		if (isPrimeStandalone) {
			ab.setDisplayHomeAsUpEnabled(false);
			
			if (primeTab == null) {
				//we are on sign in screen
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				// Clears the title as well, so nothing from a previous tab remains behind the
				// custom view.
				ab.setTitle("");
				ab.setCustomView(li.inflate(R.layout.medl_prime_toolbar_sign_in_rl, null));
			}
			else {
				if (primeTab == PrimeTab.search) {
					ab.setDisplayShowTitleEnabled(false);
					ab.setDisplayShowCustomEnabled(true);
					RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_prime_toolbar_rl, null);
					ImageView bannerIV =	(ImageView)rl.findViewById(R.id.banner_iv);
					TextView appNameTV =	(TextView)rl.findViewById(R.id.banner_app_name_tv);
					bannerIV.setVisibility(View.VISIBLE);
					appNameTV.setVisibility(View.GONE);
					ab.setCustomView(rl);
				}
				else {
					ab.setDisplayShowTitleEnabled(true);
					ab.setDisplayShowCustomEnabled(false);
					// No search case, since that tab took the custom-view branch above.
					switch (primeTab) {
					case browse :
						ab.setTitle("Browse");
						break;
					case foru :
						ab.setTitle("For You");
						break;
					case profile :
						ab.setTitle("About");
						break;
					}
				}
			}
		} else {
			RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_toolbar_rl, null);
			ImageView bannerIV =	(ImageView)rl.findViewById(R.id.banner_iv);
			TextView appNameTV =	(TextView)rl.findViewById(R.id.banner_app_name_tv);
			// Shows the banner image in the Centrals app and the app name text everywhere else.
			if (UBActivity.isCentralsApp(activity)) {
				bannerIV.setVisibility(View.VISIBLE);
				appNameTV.setVisibility(View.GONE);
			}
			else {
				bannerIV.setVisibility(View.GONE);
				appNameTV.setVisibility(View.VISIBLE);
			}
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setCustomView(rl);
		}
	}

	public void setSearchButtonHandler(Handler searchButtonHandler) {
		this.searchButtonHandler = searchButtonHandler;
	}
	
	public void setBottomTabButtonHandler(Handler bottomTabButtonHandler) {
		this.bottomTabButtonHandler = bottomTabButtonHandler;
	}

	/**
	 * Hides the keyboard, ignores an empty query, and builds search data for the form page shown
	 * in the pager.
	 */
	public void searchButtonClick(View v) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		EditText searchET = (EditText)vg.findViewById(R.id.medl_search_et);
		String etText = searchET.getText().toString();
		
		if (etText != null && etText.length() > 0) {
			SearchData sd = msfpa.getSearchData(viewPager.getCurrentItem(), etText);
			if (searchButtonHandler != null) {
				// The message carries the search data as obj and leaves what at 0.
				Message msg = new Message();
				msg.obj = sd;
				searchButtonHandler.sendMessage(msg);
			}
			else UBActivity.openMedlineActivity(activity, mc, sd);
		}
	}
	
}
