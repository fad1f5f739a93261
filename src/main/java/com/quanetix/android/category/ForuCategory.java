/*
 * A Medline category tagged with a ForuCatType and named after the journals resource's extra text.
 * It builds feed and profile URLs from the Medline base URL, the customer key and the creator id,
 * and returns null whenever Medline is disabled. When parceled, it writes the type's ordinal after
 * the superclass fields.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class ForuCategory extends MedlineCategory {
    private ForuCatType fct;

    public ForuCategory(Context context, ResourceRec journalsRR, ForuCatType fct) {
        super(context);
        this.fct = fct;
        setName(journalsRR.getExtra());
    }

    public ForuCategory(Parcel in) {
        super(in);
        // Decodes by ordinal, so reordering ForuCatType changes what a parceled value reads back
        // as.
        fct = ForuCatType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(fct.ordinal());
    }

    public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
        public ContentCategory createFromParcel(Parcel in) {
            return new ForuCategory(in);
        }

        public ContentCategory[] newArray(int size) {
            return new ForuCategory[size];
        }
    };

    public String getForuFeedUrl(Context context) {
        return getFeedUrl(context, this);
    }

    /**
     * For example, a feed id of 7 appends "&fid=7&subcmd=get-feed" to the base feed URL; a null
     * base stays null.
     */
    public static String getForuFeedUrlWithFeedId(Context context, int feedId, MedlineCategory medlineCategory) {
        String baseFeedUrl = getFeedUrl(context, medlineCategory);
        return baseFeedUrl != null ? baseFeedUrl + "&fid=" + feedId + "&subcmd=get-feed" : null;
    }

    /**
     * The language and platform query values are fixed as "en" and "an".
     */
    public static String getFeedUrl(Context context, MedlineCategory medlineCategory) {
        PropsLoader propsLoader = PropsLoader.getProperties(context);

        return medlineCategory.getMedlineEnabled() ?
                medlineCategory.getBaseUrl() + "foru?ck=" + propsLoader.getCustomerKey() + "&ln=en&pl=an&cid=" + PropsLoader.getCreatorId(context) : null;
    }

    /**
     * Targets the profile endpoint and sets the "has-seen-foru-intro" setting to true.
     */
    public static String getSeenForuIntroToTrueUrl(Context context, MedlineCategory medlineCategory) {
        PropsLoader propsLoader = PropsLoader.getProperties(context);

        return medlineCategory.getMedlineEnabled() ?
                medlineCategory.getBaseUrl() + "foru-profile?subcmd=update-profile&ck=" + propsLoader.getCustomerKey() + "&ln=en&pl=an&cid=" + PropsLoader.getCreatorId(context) + "&setting-name=has-seen-foru-intro&setting-value=true": null;
    }

    public ForuCatType getForuType() {
        return fct;
    }

    /**
     * Declaration order sets the ordinals that writeToParcel stores.
     */
    public enum ForuCatType {
        foru_journals,
        foru_feed
    }
}
