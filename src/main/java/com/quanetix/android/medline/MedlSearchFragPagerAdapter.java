/*
 * Supplies a two-page pager, Classic at position 0 and Clinical at 1, building each page as a
 * MedlSearchFrag and handing it the search container. The fragments actually instantiated are
 * cached in two fields. The container's requests to enable the search button or collect search
 * data reach the live pages through these fields. getSearchData asks the clinical page with type
 * "C" and the classic page with "M".
 */
package com.quanetix.android.medline;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class MedlSearchFragPagerAdapter extends FragmentPagerAdapter {

    private MedlSearchContainer msc;

    private MedlSearchFrag msfClassicRef = null;
    private MedlSearchFrag msfClinicalRef = null;

    public MedlSearchFragPagerAdapter(FragmentManager fm, MedlSearchContainer msc) {
        super(fm);
        this.msc = msc;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        MedlSearchFrag msf;
        // Any position other than 1 yields the classic page.
        switch (position) {
            case 1:
                msf = MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.clinical.name());
                break;

            default:
                msf = MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.classic.name());
                break;
        }

        // give a reference to the container here
        msf.setMedlSearchContainer(msc);
        return msf;
    }

    // this pager adapter caches the MedlSearchFrag when the pager is instantiated to keep
    // a reference at the ready
    @Override
    public Object instantiateItem(ViewGroup container, int position){
        // The superclass can return a fragment the FragmentManager already holds without calling
        // getItem. The cached reference and the container are therefore set here on every
        // instantiation.
        MedlSearchFrag createdFragment = (MedlSearchFrag) super.instantiateItem(container, position);
        switch (position) {
            case 1:
                msfClinicalRef = createdFragment;
                break;

            default:
                msfClassicRef = createdFragment;
                break;
        }

        // give a reference to the container here
        createdFragment.setMedlSearchContainer(msc);

        return createdFragment;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 1:
                title = "Clinical";
                break;

            default:
                title = "Classic";
                break;
        }
        return title;
    }

    /**
     * Updates each search page that has been instantiated.
     */
    public void setSearchButtonEnabled(boolean enabled){
        // Pages not yet instantiated are skipped; they pick up the state only if this is called
        // again later.
        if (msfClassicRef != null){
            msfClassicRef.setSearchButtonEnabled(enabled);
        }
        if (msfClinicalRef != null){
            msfClinicalRef.setSearchButtonEnabled(enabled);
        }
    }

    /**
     * fragNum 1 selects clinical and anything else classic; the chosen page must have been
     * instantiated, since its cached reference is null before then.
     */
    public SearchData getSearchData(int fragNum, String editTextString){
        SearchData searchData;
        switch (fragNum) {
            case 1:
                searchData = msfClinicalRef.getSearchData(editTextString, "C");
                break;

            default:
                searchData = msfClassicRef.getSearchData(editTextString, "M");
                break;
        }
        return searchData;
    }
}
