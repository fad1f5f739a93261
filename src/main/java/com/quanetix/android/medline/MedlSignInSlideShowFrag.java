/*
 * Shows one slide of the sign-in slideshow: an image, a title and a line of text chosen by the
 * page type. newInstance stores the type's ordinal in the fragment arguments, and onCreate turns
 * that ordinal back into the enum. onCreateView then inflates the slide layout and fills it from
 * that type. Because the type lives in the arguments rather than a constructor, a rebuilt fragment
 * shows the same page.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;

public class MedlSignInSlideShowFrag extends Fragment {

    /** Indicates which slide/screen this fragment displays. */
    public static enum FragType { slideshow_page_0, slideshow_page_1, slideshow_page_2, slideshow_page_3, sign_in_wv };
    private final static String FRAG_TYPE_PARAM = "fragType";

    /**
     * Stays null when there are no arguments or they lack the key.
     */
    private FragType fragType = null;

    /**
     * Creates a new instance of this fragment.
     * @param fragType Type of slide the frag should contain.
     * @return The created fragment.
     */
    public static MedlSignInSlideShowFrag newInstance(FragType fragType) {
        MedlSignInSlideShowFrag fragment = new MedlSignInSlideShowFrag();
        Bundle args = new Bundle();
        args.putInt(FRAG_TYPE_PARAM, fragType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 is the fallback when the key is absent. A stored ordinal is always 0 or more, so
            // it cannot clash.
            int fragTypeOrd = getArguments().getInt(FRAG_TYPE_PARAM, -1);
            if (fragTypeOrd!=-1) {
                fragType = FragType.values()[fragTypeOrd];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getContext();
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        LinearLayout slideLL = (LinearLayout) inflater.inflate(R.layout.prime_sign_in_slide_ll, container, false);
        slideLL.setGravity(Gravity.CENTER);
        ImageView iv = (ImageView) slideLL.findViewById(R.id.iv);
        TextView tv1 = (TextView) slideLL.findViewById(R.id.tv1);
        TextView tv2 = (TextView) slideLL.findViewById(R.id.tv2);
        switch(fragType) {
            case slideshow_page_0: {
                iv.setImageResource(R.drawable.img_medl_slide_search);
                tv1.setText("Prime Access to PubMed\u00AE");
                tv2.setText("Quickly search 25 million journal articles\u2014anytime, anywhere.");
                break;
            }
            case slideshow_page_1: {
                iv.setImageResource(R.drawable.img_medl_slide_for_you);
                tv1.setText("Articles chosen For You");
                tv2.setText("Prime delivers relevant articles based on your interests.");
                break;
            }
            case slideshow_page_2: {
                iv.setImageResource(R.drawable.img_medl_slide_journals);
                tv1.setText("Follow your Favorite Journals");
                tv2.setText("Browse the latest issues of your favorite journals and be notified the " +
                        "moment they're updated.");
                break;
            }
            case slideshow_page_3: {
                iv.setImageResource(R.drawable.img_medl_slide_tags);
                tv1.setText("Organize and Share");
                tv2.setText("Favorites, Tags, and Notes help you organize and share articles " +
                        "with colleagues.");
                break;
            }
        }
        return slideLL;
    }
}
