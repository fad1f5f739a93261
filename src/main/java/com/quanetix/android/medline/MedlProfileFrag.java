/*
 * Shows a fixed profile and support menu whose rows come straight from the ListItem enum, with
 * each row's position equal to its ordinal. onCreateView first fills the version, base URL,
 * platform, app id and customer key fields, then attaches the adapter. The adapter picks each
 * row's view type and label from the constant's name. Item clicks read those fields to open web
 * dialogs or to hand off to shared drawer tasks. The fields must be set before any click, which
 * holds because they are filled before the adapter is attached.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;

public class MedlProfileFrag extends Fragment {

    /**
     * Creator id, platform and version name joined with underscores, for example creator id +
     * "_an_" + versionName on a phone.
     */
    private String appIdStr;
    private String baseURL;
    private String customerKey;
    private String platform;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Get the easy stuff.
        String version = "NA";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PropsLoader ubProps = PropsLoader.getProperties(activity);
        baseURL = ubProps.getBaseUrl(activity);
        // "antab" in tab mode and "an" otherwise; also passed to the drawer tasks.
        platform = UBActivity.getTabMode() ? "antab" : "an";
        appIdStr = PropsLoader.getCreatorId(activity) + "_" + platform + "_" + version;
        customerKey = ubProps.getCustomerKey();

        Activity a = getActivity();
        ViewGroup vg = (ViewGroup) a.getLayoutInflater().inflate(R.layout.medl_profile_frag, null);
        RecyclerView rv = (RecyclerView) vg.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // The adapter keeps no data of its own; count, type and text all come from ListItem.
        rv.setAdapter(new ProfileItemsAdapter());
        return vg;
    }


    private class ProfileItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        public ProfileItemsAdapter() {}



        // Return the view type based on position.
        @Override
        public int getItemViewType(int position) {
            // Positions map one to one onto enum ordinals, so reordering the enum reorders the
            // list.
            ListItem li = ListItem.values()[position];
            int vt;
            // Checked in order: top_banner gives 3, verck gives 2, any "hdr_" name gives 1, and
            // the rest give 0; for example, hdr_UNBOUND_MEDICINE gives 1 and item_Get_Support
            // gives 0.
            vt = (li == ListItem.top_banner) ? 3 : (li == ListItem.verck) ? 2 : li.name().startsWith("hdr_") ? 1 : 0;
            return vt;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 0: {
                    RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.medl_profile_list_item_rl, parent, false);
                    vh = new ItemViewHolder(rl);
                    break;
                }
                case 1: {
                    RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.medl_profile_list_header_rl, parent, false);
                    vh = new HeaderViewHolder(rl);
                    break;
                }
                case 2: {
                    RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.medl_profile_list_verck_rl, parent, false);
                    vh = new VerckViewHolder(rl);
                    break;
                }
                case 3: {
                    RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.medl_profile_list_top_banner_rl, parent, false);
                    vh = new TopBannerHolder(rl);
                    break;
                }
            }
            return vh;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ListItem item = ListItem.values()[position];
            String itemName = item.name();
            // Drops everything up to the first underscore and turns the remaining underscores into
            // spaces, so item_Rate_this_App becomes "Rate this App" and hdr_APPLICATION_SUPPORT
            // becomes "APPLICATION SUPPORT".
            String itemText = itemName.substring(itemName.indexOf('_') + 1).replace("_", " ");
            if (getItemViewType(position) == 0) {
                ItemViewHolder ivh = (ItemViewHolder) holder;
                // Each current item_ constant has a case below, so -1 is never passed on; a new
                // item_ constant needs its own icon case here.
                int iconResId = -1;
                switch (item) {
                    case item_Your_Account:
                        iconResId = R.drawable.ic_profile_account;
                        break;
                    case item_Your_Institution:
                        iconResId = R.drawable.ic_profile_institution;
                        break;
                    case item_Your_Interests:
                        iconResId = R.drawable.ic_profile_interests;
                        break;
                    case item_Get_Support:
                        iconResId = R.drawable.ic_profile_support;
                        break;
                    case item_Give_Feedback:
                        iconResId = R.drawable.ic_profile_give_feedback;
                        break;
                    case item_Rate_this_App:
                        iconResId = R.drawable.ic_profile_rate_this_app;
                        break;
                    case item_Learn_About_Us:
                        iconResId = R.drawable.ic_profile_swoosh;
                        break;
                    case item_View_All_Unbound_Apps:
                        iconResId = R.drawable.ic_profile_unbound_apps;
                        break;
                }
                // The constant is kept in the holder so onClick knows which action to run.
                ivh.setIconAndText(iconResId, itemText, item);
            } else if (getItemViewType(position) == 1) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;
                hvh.setText(itemText);
            } else if (getItemViewType(position) == 2) {
                VerckViewHolder vvh = (VerckViewHolder) holder;
                vvh.setText();
            }
        }


        @Override
        public int getItemCount() {
            // One row per enum constant, 12 in all.
            return ListItem.values().length;
        }


        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView iv;
            private TextView tv;
            private ListItem listItem;

            public ItemViewHolder(RelativeLayout rl) {
                super(rl);
                iv = (ImageView) rl.findViewById(R.id.iv);
                tv = (TextView) rl.findViewById(R.id.tv);
                rl.setOnClickListener(this);
            }


            public void setIconAndText(int iconRid, String text, ListItem listItem) {
                // Resolves the drawable through the fragment's resources with no theme.
                iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), iconRid, null));
                tv.setText(text);
                this.listItem = listItem;
            }

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                UBAndroid app = (UBAndroid) activity.getApplication();
                // The first three items open web dialogs on the base URL's API paths with the
                // customer key as ck; the rest pass a drawer type and the saved fields to the
                // shared drawer-task routine.
                switch (listItem) {
                    case item_Your_Account:
                        UBActivity.showWebDialog(activity, baseURL + "/apis/personal-data?ck=" + customerKey, null);
                        break;
                    case item_Your_Institution:
                        UBActivity.showWebDialog(activity, baseURL + "/apis/select-insts?ck=" + customerKey, null);
                        break;
                    case item_Your_Interests:
                        UBActivity.showWebDialog(activity, baseURL + "/apis/select-topics?ck=" + customerKey, null);
                        break;
                    case item_Get_Support:
                        UBActivity.performGeneralAppDrawerTasks(app, activity, NavDrawerItem.DrawerType.GET_SUPPORT, baseURL, appIdStr, platform, customerKey, null);
                        break;
                    case item_Give_Feedback:
                        UBActivity.performGeneralAppDrawerTasks(app, activity, NavDrawerItem.DrawerType.GIVE_FEEDBACK, baseURL, appIdStr, platform, customerKey, null);
                        break;
                    case item_Rate_this_App:
                        UBActivity.performGeneralAppDrawerTasks(app, activity, NavDrawerItem.DrawerType.RATE_THIS_APP, baseURL, appIdStr, platform, customerKey, null);
                        break;
                    case item_Learn_About_Us:
                        UBActivity.performGeneralAppDrawerTasks(app, activity, NavDrawerItem.DrawerType.ABOUT_US, baseURL, appIdStr, platform, customerKey, null);
                        break;
                    case item_View_All_Unbound_Apps:
                        UBActivity.performGeneralAppDrawerTasks(app, activity, NavDrawerItem.DrawerType.UNBOUND_APPS, baseURL, appIdStr, platform, customerKey, null);
                        break;
                }
            }
        }


        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView tv;

            public HeaderViewHolder(RelativeLayout rl) {
                super(rl);
                tv = (TextView) rl.findViewById(R.id.tv);
            }


            public void setText(String text) {
                tv.setText(text);
            }
        }


        /**
         * Bottom row showing the build string followed by the customer key.
         */
        private class VerckViewHolder extends RecyclerView.ViewHolder {

            private TextView tv;

            public VerckViewHolder(RelativeLayout rl) {
                super(rl);
                tv = (TextView) rl.findViewById(R.id.tv);
            }

            public void setText()
            {
                // Uses the fragment's context, read fresh at each bind.
                Context c = getContext();
                String text = "ver " + UBActivity.getBuildString(c) + ",  " + PropsLoader.getProperties(c).getCustomerKey();
                tv.setText(text);
            }
        }


        /**
         * Banner layout with nothing bound to it.
         */
        private class TopBannerHolder extends RecyclerView.ViewHolder {

            public TopBannerHolder(RelativeLayout rl)
            {
                super(rl);
            }
        }
    }


    /**
     * Declaration order is display order, and the name prefix ("hdr_", "item_") or exact name
     * (top_banner, verck) decides the row type and label.
     */
    private enum ListItem {
        top_banner,
        hdr_APPLICATION_SUPPORT,
        item_Your_Account,
        item_Your_Institution,
        item_Your_Interests,
        item_Get_Support,
        item_Give_Feedback,
        item_Rate_this_App,
        hdr_UNBOUND_MEDICINE,
        item_View_All_Unbound_Apps,
        item_Learn_About_Us,
        verck
    }
}
