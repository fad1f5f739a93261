/*
 * Renders each drawer item with one inflated drawer_item layout that holds four sections, showing
 * exactly one per row: position 0 gets the top section with the username, the last position gets
 * the bottom section with account and build text, other non-header items get an icon, title and
 * optional counter, and HEADER items get a header title. The item list is the caller's own
 * ArrayList, so changes made to it through NavDrawer show up here.
 */
package com.quanetix.android.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
 
    private Context context;
    /**
     * The same list instance the caller passed in, not a copy.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
 
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are removed.
        return position;
    }
    
    public boolean isTopItem(int position) {
    	return (position == 0);
    }
 
    public boolean isBottomItem(int position) {
    	// With a single item, position 0 is both top and bottom; getView checks top first, so that
    	// item is drawn as the top section.
    	return (position == getCount()-1);
    }
    
    @Override
    public boolean isEnabled(int position) {
    	NavDrawerItem.DrawerType drawerType = navDrawerItems.get(position).getDrawerType();
    	return (drawerType != NavDrawerItem.DrawerType.HEADER);
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final PropsLoader props = PropsLoader.getProperties(context);
    	
        // Views are recycled, so every branch below sets the visibility of all four sections;
        // leaving one out would let a recycled row show a stale section.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_item, null);
        }
        
        final RelativeLayout listItemRL       = (RelativeLayout) convertView.findViewById(R.id.list_item);
        final RelativeLayout headerItemRL     = (RelativeLayout) convertView.findViewById(R.id.header_item);
        final RelativeLayout topDrawerItemRL  = (RelativeLayout) convertView.findViewById(R.id.top_drawer_item);
        final RelativeLayout bottomDrawerItemRL = (RelativeLayout) convertView.findViewById(R.id.bottom_drawer_item);

        // top and bottom items are rendered specially, enabled items as icon/title rows, the rest as headers
        if (isTopItem(position)) {
        	listItemRL.setVisibility(View.GONE);
        	headerItemRL.setVisibility(View.GONE);
        	topDrawerItemRL.setVisibility(View.VISIBLE);
        	bottomDrawerItemRL.setVisibility(View.GONE);
        	Context context = NavDrawerListAdapter.this.context;
        	// The username is this prefix followed by the stored name; the text view is hidden
        	// when nothing follows the prefix (compared case-insensitively) or when the stored
        	// name is the literal text "null".
        	String userNamePrefix = context.getString(R.string.settings_username_prefix);
        	String userNameSuffix = UBActivity.getUsername(context);
        	String userName = userNamePrefix + userNameSuffix;
        	final TextView tv = (TextView)convertView.findViewById(R.id.nav_username);
        	tv.setText(userName);
        	
        	// Hide username if null or not entered yet
        	if (userName.equals("") || userName == null || userName.equalsIgnoreCase(userNamePrefix) ||
        			userNameSuffix.equalsIgnoreCase("null"))
        		tv.setVisibility(View.GONE);
        	else
        		tv.setVisibility(View.VISIBLE);
        } else if (isBottomItem(position)) {
        	listItemRL.setVisibility(View.GONE);
        	headerItemRL.setVisibility(View.GONE);
        	topDrawerItemRL.setVisibility(View.GONE);
        	bottomDrawerItemRL.setVisibility(View.VISIBLE);
        	// Prefers the customer key from the properties; when it is empty the account info is
        	// shown instead, and the build string always follows on a second line.
        	String acctInfo = props.getCustomerKey();
    		if (acctInfo.equals("")) acctInfo = UBActivity.getAccountInfo(context);
    		
    		final TextView tv = (TextView)convertView.findViewById(R.id.ckey_or_email_tv);
    		acctInfo = acctInfo + "\n" + UBActivity.getBuildString(context);			
    		tv.setText(acctInfo);
        	
        } else if (isEnabled(position)) {
        	// Reached only for middle positions whose type is not HEADER, since top and bottom
        	// positions are handled first whatever their type.
        	listItemRL.setVisibility(View.VISIBLE);
        	headerItemRL.setVisibility(View.GONE);
        	topDrawerItemRL.setVisibility(View.GONE);
        	bottomDrawerItemRL.setVisibility(View.GONE);

        	final ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        	imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
        	final TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        	txtTitle.setText(navDrawerItems.get(position).getTitle());
            
        	// displaying count
            // check whether it set visible or not
            final TextView txtCount = (TextView) convertView.findViewById(R.id.counter);
            // The counter shows only when the item asks for it.
            if(navDrawerItems.get(position).getCounterVisibility()){
                txtCount.setVisibility(View.VISIBLE);
                txtCount.setText(navDrawerItems.get(position).getCount());
            } else {
                // hide the counter view
                txtCount.setVisibility(View.GONE);
            }
        } else {        	
        	// HEADER items in middle positions show only their title text, with no icon.
        	listItemRL.setVisibility(View.GONE);
        	headerItemRL.setVisibility(View.VISIBLE);
        	topDrawerItemRL.setVisibility(View.GONE);
        	bottomDrawerItemRL.setVisibility(View.GONE);
        	
        	final TextView txtTitle = (TextView) convertView.findViewById(R.id.header_title_tv);
        	txtTitle.setText(navDrawerItems.get(position).getTitle());
        }
       
        return convertView;
    }
}
