/*
 * Shows one Medline citation in a MedlCitationFrag hosted in the fl container. The citation,
 * category and UI mode from the intent extras become the fragment's arguments. When text selection
 * starts an action mode, the activity replaces that mode's menu with its own items. Clicks on
 * those items go to the fragment, and the mode is then closed. The citation's notes are refreshed
 * when the notes list returns.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;

public class MedlineCitationActivity extends AppCompatActivity
{
    private static final String TAG = "MedlineCitationActivity";

    public MedlineCitationActivity() { }

    public static final int CATCODE = 364;

    /**
     * Created eagerly and used if nothing was restored. On recreation it is replaced by the
     * fragment the manager restored.
     */
    MedlCitationFrag mcf = new MedlCitationFrag();

    private ActionMode curActionMode = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medl_web_view_container_fl);

        Bundle intentBundle = getIntent().getExtras();

        if(intentBundle != null)
        {
            MedlineCategory mc = intentBundle.getParcelable(UBActivity.IntentExtraField.category.name());
            Citation c = intentBundle.getParcelable(UBActivity.IntentExtraField.medline_citation.name());
            int uiModeOrd = intentBundle.getInt(UBActivity.IntentExtraField.mode.name());

            Bundle args = new Bundle();

            args.putParcelable("citation", c);
            args.putParcelable("medlCat", mc);
            args.putInt("uiModeOrd", uiModeOrd);

            // Arguments go on the new instance even when it is then discarded; a restored fragment
            // keeps its own saved arguments.
            mcf.setArguments(args);

            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fl);

            // After recreation the manager has already re-added the fragment, so adding mcf again
            // would put a second one in the container.
            if (restored instanceof MedlCitationFrag)
            {
                mcf = (MedlCitationFrag) restored;
            }
            else
            {
                getSupportFragmentManager().beginTransaction().add(R.id.fl, mcf).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the notes list's request code refreshes the notes on the citation.
        if (requestCode == UBActivity.NOTES_LIST_REQUEST_CODE)
        {
            mcf.updateNotes();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        // Only a mode started while none is active gets the custom menu. curActionMode is cleared
        // again in onActionModeFinished.
        if (curActionMode == null)
        {
            Menu menu = mode.getMenu();

            // Removes whatever items the mode came with before the custom menu is inflated.
            if (menu != null) menu.clear();

            curActionMode = mode;

            try
            {
                boolean hasNotes = UBActivity.hasNotesResource(this);

                new MenuInflater(this).inflate(R.menu.rec_view_action, menu);

                // The note item shows only when a notes resource exists; the fts and glimpse items
                // are always hidden here.
                menu.findItem(R.id.action_note).setVisible(hasNotes);
                menu.findItem(R.id.action_fts).setVisible(false);
                menu.findItem(R.id.action_glimpse).setVisible(false);
            }
            catch (Exception e)
            {
                // A failure is only logged, and the mode continues with whatever menu it has.
                Log.e(TAG, "onActionModeStarted() -> " + e.getMessage());
            }
        }

        super.onActionModeStarted(mode);
    }

    /*
    hands a clicked contextual menu item to the citation fragment, then closes the action mode
     */
    public void onContextualMenuItemClicked(MenuItem item)
    {
        // The fragment handles the item before the mode closes. Finishing the mode triggers
        // onActionModeFinished, which resets curActionMode.
        mcf.onContextualMenuItemClicked(item);

        if (curActionMode != null)
        {
            curActionMode.finish();
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        curActionMode = null;

        super.onActionModeFinished(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean toReturn;

        switch(item.getItemId())
        {
            case android.R.id.home: // up arrow with "parent activity specified"
                finish();
                toReturn = true;
                break;

            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }
}
