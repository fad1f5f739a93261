/*
 * Builds and wires the app's side navigation drawer: init stores the DrawerLayout and ListView,
 * refills the item list through initDefaultItems, binds it to a NavDrawerListAdapter and installs
 * a toggle that logs an analytics event each time the drawer opens. The item list is one ArrayList
 * owned here and handed by reference to the adapter, so clearDrawerList and removeItem change what
 * the adapter reports. initDefaultItems is static so other code can build the same item sequence
 * into a list of its own.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class NavDrawer extends UBActivity {
	
	private Context context;
	private DrawerLayout mDrawerLayout;
	/**
	 * Static, so every init call replaces the toggle seen by all instances and returned by
	 * getToggle.
	 */
	public static ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
	private NavDrawerListAdapter adapter;
	
	public NavDrawer(Context context) {
		this.context = context;	
	}
	
	public void init(final UBActivity activity, DrawerLayout mDrawerLayoutIn, ListView mDrawerListIn) {

		this.mDrawerLayout = mDrawerLayoutIn;
		this.mDrawerList = mDrawerListIn;
			
        // load slide menu items
		clearDrawerList();
        NavDrawer.initDefaultItems(activity, navDrawerItems);
 
         adapter = new NavDrawerListAdapter(context, navDrawerItems);
        mDrawerList.setAdapter(adapter);
 
		// The toggle is created before it is registered as the drawer listener below; closing the
		// drawer triggers nothing here.
		mDrawerToggle = new MyActionBarDrawerToggle(activity, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			private static final long serialVersionUID = 1L;
			
            public void onDrawerClosed(View view) {
            }
 
            public void onDrawerOpened(View drawerView) {
            	// The opened event is logged under the settings view with this object's simple
            	// class name, and is skipped when the activity has no application.
            	UBAndroid app = (UBAndroid) activity.getApplication();
            	if (app != null) {
        			app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings, 
        					"", 
        					NavDrawer.this.getClass().getSimpleName(), 
        					"");
        		}
            }
        }; 
        mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	/**
	 * Item order matters: the adapter draws position 0 as the top banner and the last position as
	 * the footer, so TOP_BANNER must stay first and APP_VERSION last. Whether the update and
	 * manage-content rows appear depends on the creator id.
	 */
	public static void initDefaultItems(Activity activity, ArrayList<NavDrawerItem> navDrawerItems) {
		String appName = activity.getResources().getString(R.string.app_name);		
		Resources r = activity.getResources();
	 	// The returned properties are not used here; the call comes before getCreatorId reads the
	 	// creator id.
	 	PropsLoader.getProperties(activity);
	 	String cid = PropsLoader.getCreatorId(activity);
	 	
        addDrawerItem(null, -1, NavDrawerItem.DrawerType.TOP_BANNER, navDrawerItems);
        addDrawerItem(appName, R.drawable.settings_icon_ubandroid, NavDrawerItem.DrawerType.HEADER, navDrawerItems);    
        
        if (!cid.equalsIgnoreCase("medl")) { // no update menu item for the "medl" creator
        	addDrawerItem(r.getString(R.string.settings_title_update), R.drawable.settings_icon_update, 
    				NavDrawerItem.DrawerType.UPDATE_CONTENT, navDrawerItems); 	
        }
        
        if (cid.equalsIgnoreCase("ubub")) { // manage content only for the "ubub" creator
        	addDrawerItem(r.getString(R.string.settings_title_manage_content), R.drawable.settings_icon_manage_content, 
    				NavDrawerItem.DrawerType.MANAGE_CONTENT, navDrawerItems); 
        }
        
        addDrawerItem(r.getString(R.string.settings_title_getsupport), R.drawable.settings_icon_getsupport, 
        		NavDrawerItem.DrawerType.GET_SUPPORT, navDrawerItems);          
        addDrawerItem(r.getString(R.string.settings_title_givefeedback), R.drawable.settings_icon_givefeedback, 
        		NavDrawerItem.DrawerType.GIVE_FEEDBACK, navDrawerItems);          
        addDrawerItem(r.getString(R.string.settings_title_rateapp), R.drawable.settings_icon_rateapp, 
        		NavDrawerItem.DrawerType.RATE_THIS_APP, navDrawerItems);            
        addDrawerItem(r.getString(R.string.settings_title_unbound_medicine), R.drawable.settings_icon_unbound_medicine, 
        		NavDrawerItem.DrawerType.HEADER, navDrawerItems);            
        addDrawerItem(r.getString(R.string.settings_title_aboutus), R.drawable.settings_icon_aboutus, 
        		NavDrawerItem.DrawerType.ABOUT_US, navDrawerItems);           
        addDrawerItem(r.getString(R.string.settings_title_unboundapps), R.drawable.settings_icon_unboundapps, 
        		NavDrawerItem.DrawerType.UNBOUND_APPS, navDrawerItems);           
        // Empty title, because the adapter's bottom row shows account and build text instead of a
        // title.
        addDrawerItem("", R.drawable.settings_icon_ubandroid, 
        		NavDrawerItem.DrawerType.APP_VERSION, navDrawerItems);
	}
	
	private static void addDrawerItem(String title, int icon, NavDrawerItem.DrawerType drawerType, 
			ArrayList<NavDrawerItem> navDrawerItems) {
		navDrawerItems.add(new NavDrawerItem(title, icon, drawerType));
	}
	
	public ActionBarDrawerToggle getToggle() { return mDrawerToggle; }
	public NavDrawerListAdapter getAdapter() { return adapter; }
	public DrawerLayout getDrawerLayout() { return mDrawerLayout; }
	public ListView getDrawerList() { return mDrawerList; }
	public void clearDrawerList() { navDrawerItems.clear(); }
	/**
	 * Removes every item of the given type. After a removal, i and n both step back so the element
	 * that shifted into slot i is checked and the bound follows the shorter list; e.g. [A, B, B,
	 * C] minus B removes at index 1 twice, leaving [A, C] with n = 2. The adapter shares this list
	 * but is not notified here.
	 */
	public void removeItem(NavDrawerItem.DrawerType dt) {
		for (int i = 0, n = navDrawerItems.size(); i < n; i++) {
			if (navDrawerItems.get(i).getDrawerType() == dt) {
				navDrawerItems.remove(i);
				i--;
				n--;
			}
		}
	}
}
