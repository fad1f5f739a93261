package com.quanetix.android.drawer;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * The drawer's open/close toggle: the support library's toggle with the drawer image and the
 * open/close descriptions; NavDrawer overrides the open and close callbacks.
 */
public class MyActionBarDrawerToggle extends ActionBarDrawerToggle {

	public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
