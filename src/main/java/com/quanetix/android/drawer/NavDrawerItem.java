package com.quanetix.android.drawer;

/**
 * One row of the navigation drawer: its title, icon (a drawable id, -1 for none) and what it does.
 */
public class NavDrawerItem {
	public enum DrawerType {TOP_BANNER, HEADER, UPDATE_CONTENT, MANAGE_CONTENT, GET_SUPPORT, GIVE_FEEDBACK,
		RATE_THIS_APP, ABOUT_US, UNBOUND_APPS, APP_VERSION}

	private String title;
	private int icon;
	private DrawerType drawerType;
	private String count = "0";
	private boolean isCounterVisible = false;

	public NavDrawerItem(String title, int icon, DrawerType drawerType) {
		this.title = title;
		this.icon = icon;
		this.drawerType = drawerType;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public DrawerType getDrawerType() {
		return drawerType;
	}

	public String getCount() {
		return count;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}
}
