/*
 * Models a clickable category built from an FCD resource record, whose extra string holds a
 * display name, optionally followed by '^' and a template for a more-decks URL. The record
 * constructor splits that string, puts the customer key in place of %id% in the URL and keeps the
 * record ID. Both values travel through a Parcel after the superclass state. setBanner fills a
 * container with a full-width banner image whose height is computed once and cached, or, in
 * landscape outside tab mode, with an icon-and-text list row.
 */
package com.quanetix.android.category;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class GraspCategory extends Category {
	/**
	 * Stays -1 when the category is built from a name alone.
	 */
	private int fcdRRId = -1;	// database ID of the FCD resource
	/**
	 * -1 means the banner height has not been computed yet; after the first computation it is
	 * reused on later calls.
	 */
	private int panelHeight = -1;
	private String moreDecksUrl;
	
	public GraspCategory( Context context, ResourceRec fcdRR) {
		String rrExtra = fcdRR.getExtra();
		// For an extra of "Basics^decks?c=%id%" the name becomes "Basics" and the URL template
		// "decks?c=%id%"; with no caret the whole string is the name.
		int caretLoc = rrExtra.indexOf('^');
		String name; 
		if (caretLoc == -1) {
			name = rrExtra;
		} else {
			name = rrExtra.substring(0, caretLoc);
		}
		fcdRRId = fcdRR.getIDasInt();
		// A missing caret gives a null URL, but a trailing caret ("Basics^") gives an empty
		// string.
		moreDecksUrl = caretLoc == -1 ? null : rrExtra.substring(caretLoc + 1);
		if (moreDecksUrl != null) {
			moreDecksUrl = moreDecksUrl.replace("%id%", PropsLoader.getProperties(context).getCustomerKey());
		}
		setName( name);
	}

	public GraspCategory( String name) {
		setName( name);
	}

	public void setBanner( Activity activity, ViewGroup vg) {
		// Clearing first keeps repeated calls from stacking banners in the same container.
		vg.removeAllViews();
		
		if (UBActivity.getTabMode() || !UBActivity.isLandscape(activity)) {	// tab mode or portrait
			if (panelHeight == -1) {
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		        o.inTargetDensity = dm.densityDpi;
		        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_grasp_banner, o);
		        int bannerWidth = bmp.getWidth();
		        int bannerHeight = bmp.getHeight();
		        // Keeps the bitmap's aspect ratio at the target width, which is twice the density
		        // in pixels in tab mode and the screen width otherwise; a 600x150 bitmap on a
		        // 1080-pixel-wide screen gives 150*1080/600 = 270. Multiplying before dividing
		        // avoids losing precision to integer division.
		        panelHeight = bannerHeight * (UBActivity.getTabMode() ? dm.densityDpi*2 : dm.widthPixels) / bannerWidth;
		    }
			ImageView iv = new ImageView( activity);
			iv.setImageResource(R.drawable.img_grasp_banner);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			vg.addView(iv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight));
		}
		else {	// use list style image/text
			setIconAndTextBanner( activity, vg);
		}

	}

	private void setIconAndTextBanner( Activity activity, ViewGroup vg) {
		LinearLayout ll = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);
		TextView tv = (TextView)ll.findViewById(R.id.list_item_text);
		tv.setText(getName());
		ImageView iv = (ImageView)ll.findViewById(R.id.list_item_image);
		CatImageCache.getCatImageCache().getCatIcon( activity, this, iv, false);
		vg.addView(ll);
	}
	
	public int getResId() {
		return fcdRRId;
	}
	
	public String getMoreDecksUrl() {
		return moreDecksUrl;
	}

	@Override
	public boolean getIsClickable() {
		return true;  
	}
	
	// For parcelable
	public GraspCategory(Parcel in){
		// Reads must follow the order of writeToParcel: superclass state, then the record ID, then
		// the URL.
		super(in);
		fcdRRId = in.readInt();
		moreDecksUrl = in.readString();
	}
	 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
        dest.writeInt(fcdRRId);
        dest.writeString(moreDecksUrl);
    }	

	public static final Parcelable.Creator<GraspCategory> CREATOR
    = new Parcelable.Creator<GraspCategory>() {
		public GraspCategory createFromParcel(Parcel in) {
			return new GraspCategory(in);
		}
		
		public GraspCategory[] newArray(int size) {
			return new GraspCategory[size];
		}
	};

}
