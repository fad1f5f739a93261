/*
 * Shows one of three Medline lists, chosen from the intent extras in this order: results when
 * search data or a feed URL is present, then journals, then notes. If there is no connection, a
 * dialog is shown and no list is loaded. restoredOrAdded places the chosen fragment in the shared
 * container, or reuses the one restored after recreation. Returning from another activity
 * refreshes whichever list is shown. The info item opens the citation key page through
 * MedlineActivity.showTipsDialog.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.savables.NotesFragment;

public class MedlineResultsActivity extends UBActivity
{
    private MedlResultsFrag mrf = null;
    private MedlJournalsFrag mjf = null;
    private MedlineCategory mc = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medl_results_rl);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // medl_results_rl
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);

        // When the connection type is -1, only the dialog is shown and no fragment is created.
        if (getConnectionType(this) == -1)
        {
            getNoConnectionDialog(this).show();
        }
        else
        {
            Bundle intentBundle = getIntent().getExtras();

            if (intentBundle != null)
            {
                mc = intentBundle.getParcelable(IntentExtraField.category.name());
                Parcelable searchData = intentBundle.getParcelable(IntentExtraField.search_data.name());
                String feedUrl = intentBundle.getString(IntentExtraField.medl_url.name());
                boolean journals = intentBundle.getBoolean(IntentExtraField.medl_journals.name(), false);
                boolean notesView = intentBundle.getBoolean(IntentExtraField.notes_list.name(), false);

                // Search data or a feed URL takes precedence even when the journals or notes flags
                // are also set.
                if (searchData != null || feedUrl != null)
                {
                    ab.setTitle("Results");

                    mrf = new MedlResultsFrag();

                    Bundle args = new Bundle();

                    args.putParcelable("medlCat", mc);
                    args.putParcelable("searchData", searchData);

                    // Feed extras are passed only for a feed URL; the list title defaults to ""
                    // and a missing list type reads as 0.
                    if (feedUrl != null)
                    {
                        args.putString("feedUrl", feedUrl);
                        args.putString("listTopText", intentBundle.getString(IntentExtraField.medl_list_title.name(), ""));
                        args.putInt("listType", intentBundle.getInt(IntentExtraField.medl_cit_list_type.name()));
                    }

                    mrf.setArguments(args);

                    // Recreation reuses the same intent and so takes the same branch; the cast
                    // then applies to the restored results fragment.
                    mrf = (MedlResultsFrag) restoredOrAdded(mrf);
                }
                else if (journals)
                {
                    ab.setTitle("Journals");

                    mjf = new MedlJournalsFrag();

                    Bundle args = new Bundle();

                    args.putParcelable("medlCat", mc);

                    mjf.setArguments(args);

                    mjf = (MedlJournalsFrag) restoredOrAdded(mjf);
                }
                else if (notesView)
                {
                    ab.setTitle("Notes");

                    NotesFragment notesFragment = new NotesFragment();

                    Bundle args = new Bundle();

                    // The notes fragment receives the category under the key "isMedl".
                    args.putParcelable("isMedl", mc);

                    notesFragment.setArguments(args);

                    restoredOrAdded(notesFragment);
                }
            }
        }
    }

    /**
     * The fragment the fragment manager restored in the container when the screen is recreated,
     * e.g. after a rotation; otherwise frag, added to the container.
     */
    private Fragment restoredOrAdded(Fragment frag)
    {
        // Looks only at the container, not the fragment's type. If any fragment is restored, frag
        // is dropped along with its arguments.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.medl_results_frag_container_rl);

        if (restored != null)
        {
            return restored;
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.medl_results_frag_container_rl, frag).commit();
        return frag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean toReturn;

        switch(item.getItemId())
        {
            case R.id.action_info:

                if (mc != null)
                {
                    MedlineActivity.showTipsDialog(this, mc, "Key", "citationkey");
                }
                toReturn = true;
                break;

            case android.R.id.home: // up arrow with "parent activity specified"
                this.finish(); // go back exactly. unlike startActivity()
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs on every result, whatever the request code.
        initForu(null, this);

        if (mrf != null)
        {
            // At most one of mrf and mjf is set; for the notes list neither is, so only initForu
            // runs.
            mrf.notifyDataSetChanged();
        }
        else if (mjf != null)
        {
            mjf.initView(this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // The info item from medl_menu is left visible here, unlike in MedlineActivity, and always
        // opens the citation key.
        getMenuInflater().inflate(R.menu.medl_menu, menu); // up carrot etc.

        return true;
    }
}
