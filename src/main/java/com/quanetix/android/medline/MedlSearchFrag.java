/*
 * Builds one tab of a search form as a RecyclerView of limit rows, with headers on the clinical
 * tab and one search button, choosing the clinical or classic adapter from the searchType
 * argument. The adapter records each bound limit row by list position: its "name=value" strings
 * and its chosen index. Tapping a row opens a single-choice dialog whose pick is written back into
 * that record. When a search runs, getSearchData walks the recorded rows in position order and
 * builds parallel name and value arrays, led by the search type and the typed text.
 * setSearchButtonEnabled and getSearchData need onCreateView to have run first, and
 * setMedlSearchContainer must come before the button holder is created if the button is to forward
 * clicks.
 */
package com.quanetix.android.medline;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.utility.PropsLoader;

/**
 * This Fragment is meant to be instantiated twice from the MedlSearchFragPagerAdapter, which
 * loads a MedlSearchFrag for the Classic tab, and then a second one for the Clinical tab.
 * This class instantiates a different RecyclerViewAdapter to handle each search type.
 *
 * Whichever ViewAdapter is instantiated has to keep track of the limit rows it has bound and
 * their chosen values so that it can respond to the parent calling getSearchData.  The shared
 * part of this lives in the abstract SearchLimitsAdapter, which extends
 * RecyclerView.Adapter<RecyclerView.ViewHolder>.
 */

public class MedlSearchFrag extends Fragment {
    // the fragment initialization parameter, holds the name of a SearchType value
    private static final String ARG_PARAM1 = "searchType";
    /**
     * Stays null if the fragment is built without arguments, and onCreateView calls equals on it,
     * so creating the fragment through newInstance is a precondition.
     */
    private String searchType;

    // A reference to the MedlSearchContainer object that holds this instance of the MedlSearchFrag
    private MedlSearchContainer msc = null;

    // Defines which search limit layout will be loaded this instance of the fragment
    public enum SearchType {classic, clinical};

    // handles communication between MedlSearchFrag and its parent activity
    private OnFragmentInteractionListener mListener;

    // keeps track of list of search limits
    private SearchLimitsAdapter sla;

    /**
     * The framework re-creates fragments through this no-argument constructor, so per-instance
     * settings travel in the arguments Bundle set by newInstance.
     */
    public MedlSearchFrag() {
        // Required empty public constructor
    }

    /**
     * factory method that instantiates a new instance of this fragment using parameters
     * @param searchType name of a SearchType value
     * @return MedlSearchFrag
     */
    public static MedlSearchFrag newInstance(String searchType) {
        MedlSearchFrag fragment = new MedlSearchFrag();
        Bundle args = new Bundle();
        // The arguments Bundle outlives framework re-creation of the fragment, unlike a field set
        // directly; onCreate reads the value back from it.
        args.putString(ARG_PARAM1, searchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Context c = getContext();

        // create default RecyclerView
        RecyclerView recyclerView = new RecyclerView(c);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(c));

        // Any value other than the clinical name, classic included, falls through to the classic
        // adapter.
        if (searchType.equals(SearchType.clinical.name())){
            sla = new ClinicalSearchLimitsAdapter();
        } else {
            // Properties are loaded before the creator id is read. The Journals row is added only
            // when that id equals "ubnc" ignoring case, which gives the classic list seven items
            // instead of six.
            PropsLoader.getProperties(c);
            boolean nursingJournals = PropsLoader.getCreatorId(c).equalsIgnoreCase("ubnc");
            sla = new ClassicSearchLimitsAdapter(nursingJournals);
        }
        recyclerView.setAdapter(sla);

        return recyclerView;
    }

    // called from the MedlSearchFragPagerAdapter in order to set a reference to the container
    public void setMedlSearchContainer(MedlSearchContainer msc){
        // Must be set before the button row's holder is created; a ButtonViewHolder built while
        // this is null gets no click listener.
        this.msc = msc;
    }

    /**
     * Relies on sla, which is assigned in onCreateView; the adapter ignores the call until its
     * button row has been bound.
     */
    public void setSearchButtonEnabled(boolean enabled){
        sla.setSearchButtonEnabled(enabled);
    }

    /**
     * The pager adapter passes st as "C" for the clinical tab and "M" for classic; it decides
     * whether the text is sent as subject or keywords.
     */
    public SearchData getSearchData(String editTextString, String st){
        return sla.getSearchData(editTextString, st);
    }

    /**
     * Does nothing between onDetach and the next onAttach, because mListener is null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener fails at once with a
        // RuntimeException rather than leaving mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after it detaches.
        mListener = null;
    }

    /**
     * This interface should be implemented by the parent activity to allow it to communicate
     * with the fragment
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * this object implements a custom RecyclerView.Adapter, which keeps track of the
     * LimitViewHolders it has bound and the search button
     */
    private abstract class SearchLimitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // The limit rows by list position: their values and the chosen index, kept here because
        // a recycled holder is bound again to other positions.
        protected SparseArray<String[]> limitValues = new SparseArray<>();
        /**
         * Gets an entry when a row is first bound, is updated by the dialog in
         * LimitViewHolder.onClick, and is read by getSearchData for every recorded row.
         */
        protected SparseIntArray limitChoices = new SparseIntArray();

        /**
         * Records a bound limit row; a row bound before gets its chosen value back.
         */
        protected void bindLimit(int position, LimitViewHolder lvh) {
            // On first bind, the holder's default index as set by setStrings is recorded. On later
            // binds the position may receive a recycled holder showing another row's pick, so the
            // stored index is pushed back into it. Example: the Journals row starts at index 1, so
            // 1 is stored for its position.
            if (limitChoices.indexOfKey(position) < 0) {
                limitChoices.put(position, lvh.curChoice);
            } else {
                lvh.setChoice(limitChoices.get(position));
            }
            // Rewritten on every bind; a position always gets the same value array from its
            // adapter, so this only overwrites like with like.
            limitValues.put(position, lvh.values);
        }

        /**
         * Assigned when the button row is bound; it stays null until then, and
         * setSearchButtonEnabled skips it while null.
         */
        protected Button searchB = null;

        protected SearchData getSearchData(String editTextString, String st){
            // Two leading slots plus one per recorded row. Only rows that have been bound at least
            // once are in limitValues. Example: on the classic tab without journals, five bound
            // limits give count 7, with slot 0 st=M, slot 1 keywords=text, and slots 2 to 6 the
            // limits.
            int count = limitValues.size() + 2;
            String[] names = new String[count];
            String[] values = new String[count];
            names[0] = "st";
            // Only "C" sends the text as subject; any other st sends it as keywords.
            names[1] = st.equals("C") ? "subject" : "keywords";
            values[0] = st;
            values[1] = editTextString;

            for (int i = 2; i < count; i++){
                // Rows are read in list position order.
                int pos = limitValues.keyAt(i - 2);
                // Each stored value has the form "name=value". An empty choice value such as ""
                // splits into one element, so both name and value become "" for that slot.
                String[] valueArr = limitValues.valueAt(i - 2)[limitChoices.get(pos)].split("=");
                // Example: "category=Therapy" splits into two parts, giving name category and
                // value Therapy. Any other number of parts, as with an empty no-limit value,
                // yields empty strings in both arrays.
                names[i] = valueArr.length == 2 ? valueArr[0] : "";
                values[i] = valueArr.length == 2 ? valueArr[1] : "";
            }
            // Names and values stay parallel: index i of each array describes the same parameter,
            // empty pairs included.
            return new SearchData(names, values, 0);
        }

        public void setSearchB(Button searchB) {
            this.searchB = searchB;
        }

        public void setSearchButtonEnabled(boolean enabled){
            if (searchB != null){
                searchB.setEnabled(enabled);
            }
        }

        /**
         * Header text is fixed at construction because headers carry no per-position data. The
         * clinical adapter gives its two headers separate view types, so a recycled header cannot
         * show the other header's text.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(TextView tv, int strResId) {
                super(tv);
                tv.setText(strResId);
            }
        }

        public class ButtonViewHolder extends RecyclerView.ViewHolder {

            private Button b;

            public ButtonViewHolder(Button b) {
                super(b);
                this.b = b;
                b.setText(R.string.search);
                // The listener is attached only if the container reference was already set when
                // this holder was built.
                if (msc != null){
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            msc.searchButtonClick(v);
                        }
                    });
                }
            }

            public Button getSearchButton() { return b; }
        }

    }

    /**
     * Fixed layout of seven positions: a header at 0, the category and emphasis limits at 1 and 2,
     * a second header at 3, the full text and language limits at 4 and 5, and the search button at
     * 6.
     */
    private class ClinicalSearchLimitsAdapter extends SearchLimitsAdapter {

        private ClinicalSearchLimitsAdapter() {
            super();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position not listed is a limit row, type 3; with seven items that covers
            // positions 1, 2, 4 and 5.
            int itemType = 3;
            if (position == 0) {
                itemType = 0;
            } else if (position == 3) {
                itemType = 1;
            } else if (position == 6) {
                itemType = 2;
            }
            return itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            RecyclerView.ViewHolder vh;

            // Types 0 and 1 inflate the same header layout and differ only in their string.
            switch (viewType) {
                case 0:
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new HeaderViewHolder((TextView) v, R.string.filters);
                    break;

                case 1:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new HeaderViewHolder((TextView) v, R.string.limits);
                    break;

                case 2:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_b, parent, false);
                    vh = new ButtonViewHolder((Button) v);
                    break;

                default:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_ll, parent, false);
                    vh = new LimitViewHolder((LinearLayout) v);
                    break;
            }


            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LimitViewHolder lvh;

            // Header types 0 and 1 fall through with nothing to bind, since their text was set in
            // the constructor.
            switch (getItemViewType(position)) {
                case 2:
                    // Binding the button row hands its Button to the adapter, which lets
                    // setSearchButtonEnabled reach it.
                    setSearchB(((SearchLimitsAdapter.ButtonViewHolder) holder).getSearchButton());
                    break;

                case 3:
                    lvh = (LimitViewHolder) holder;

                    CharSequence[] choices = null;
                    String[] values;
                    // Each limit position sets its own label, choices and values on every bind,
                    // because the holder may have shown a different row before.
                    switch (position) {
                        case 1:
                            choices = new CharSequence[]{getString(R.string.medl_choice_therapy),
                                    getString(R.string.medl_choice_diagnosis), getString(R.string.medl_choice_etiology),
                                    getString(R.string.medl_choice_prognosis), getString(R.string.medl_choice_clinical_prediction_guides)};
                            values = new String[]{"category=Therapy", "category=Diagnosis", "category=Etiology",
                                    "category=Prognosis", "category=Clinical+Prediction+Guides"};
                            lvh.setStrings(getString(R.string.medl_limit_category), choices, values, 0);
                            break;

                        case 2:
                            choices = new CharSequence[]{getString(R.string.medl_choice_precision),
                                    getString(R.string.medl_choice_completeness)};
                            values = new String[]{"emphasis=Precision", "emphasis=Completeness"};
                            lvh.setStrings(getString(R.string.medl_limit_emphasis), choices, values, 0);
                            break;

                        case 4:
                            choices = new CharSequence[]{getString(R.string.medl_choice_no_limit),
                                    getString(R.string.medl_choice_full_text_only),
                                    getString(R.string.medl_choice_free_full_text_only)};
                            // The no-limit choice maps to an empty value, which getSearchData
                            // turns into an empty name and value pair.
                            values = new String[]{"", "FT=t", "FTFREE=t"};
                            lvh.setStrings(getString(R.string.medl_limit_full_text), choices, values, 0);
                            break;

                        case 5:
                            choices = new CharSequence[]{getString(R.string.medl_choice_all),
                                    getString(R.string.medl_choice_english)};
                            values = new String[]{"", "language=english"};
                            lvh.setStrings(getString(R.string.medl_limit_language), choices, values, 0);
                            break;
                    }

                    // A row is recorded only when one of the cases gave it strings.
                    if (choices != null) {
                        bindLimit(position, lvh);
                    }

                    break;

            }

        }

        @Override
        public int getItemCount() {
            // Must match the fixed positions used in getItemViewType and onBindViewHolder; the
            // button at 6 is the last item.
            return 7;
        }


    }

    /**
     * Limit rows come first and one search button is last. Every limit position after full text
     * shifts down by one when the Journals row is present.
     */
    private class ClassicSearchLimitsAdapter extends SearchLimitsAdapter {

        private int numListItems;
        private int searchButtonPosition;

        private int limPosFullText;
        /**
         * Stays -1 when there is no Journals row. No list position equals -1, so that branch in
         * onBindViewHolder is then never taken.
         */
        private int limPosJournals = -1;
        private int limPosLanguage;
        private int limPosSubject;
        private int limPosPubType;
        private int limPosPubDate;

        public ClassicSearchLimitsAdapter(boolean nursingJournals) {
            super();
            // In both branches searchButtonPosition equals numListItems minus one, so the button
            // is always the last row.
            if (nursingJournals){
                numListItems = 7;
                limPosFullText = 0;
                limPosJournals = 1;
                limPosLanguage = 2;
                limPosSubject = 3;
                limPosPubType = 4;
                limPosPubDate = 5;
                searchButtonPosition = 6;
            } else {
                numListItems = 6;
                limPosFullText = 0;
                limPosLanguage = 1;
                limPosSubject = 2;
                limPosPubType = 3;
                limPosPubDate = 4;
                searchButtonPosition = 5;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types only: 0 for the button and 1 for every limit row.
            return position == searchButtonPosition ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            RecyclerView.ViewHolder vh;

            switch (viewType) {
                case 0:
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_b, parent, false);
                    vh = new ButtonViewHolder((Button) v);
                    break;

                default:
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.medl_search_limit_ll, parent, false);
                    vh = new LimitViewHolder((LinearLayout) v);
                    break;
            }


            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LimitViewHolder lvh;

            switch (getItemViewType(position)) {
                case 0:
                    // Gives the adapter the button so that setSearchButtonEnabled can reach it.
                    SearchLimitsAdapter.ButtonViewHolder bvh = (SearchLimitsAdapter.ButtonViewHolder) holder;
                    setSearchB(bvh.getSearchButton());
                    break;

                case 1:
                    lvh = (LimitViewHolder) holder;

                    CharSequence[] choices = null;
                    // The positions are instance fields, not constants, so they are matched with
                    // an if-chain rather than switch labels.
                    if (position == limPosFullText) {
                        choices = new CharSequence[]{getString(R.string.medl_choice_no_limit),
                                getString(R.string.medl_choice_full_text_only),
                                getString(R.string.medl_choice_free_full_text_only)};
                        String[] values = {"", "FT=t", "FTFREE=t"};
                        lvh.setStrings(getString(R.string.medl_limit_full_text), choices, values, 0);
                    } else if (position == limPosJournals) {
                        // This row uses literal labels, and its default index is 1, so the nursing
                        // journals filter starts on and bindLimit records 1 for it on first bind.
                        choices = new CharSequence[]{"All", "Nursing Journals"};
                        String[] values = {"", "njournals=on"};
                        lvh.setStrings("Journals", choices, values, 1);
                    } else if (position == limPosLanguage) {
                        choices = new CharSequence[]{getString(R.string.medl_choice_all),
                                getString(R.string.medl_choice_english)};
                        String[] values = {"", "language=english"};
                        lvh.setStrings(getString(R.string.medl_limit_language), choices, values, 0);
                    } else if (position == limPosSubject) {
                        choices = new CharSequence[]{getString(R.string.medl_choice_all),
                                getString(R.string.medl_choice_humans_only)};
                        String[] values = {"", "mesh=human"};
                        lvh.setStrings(getString(R.string.medl_limit_subject), choices, values, 0);
                    } else if (position == limPosPubType) {
                        choices = new CharSequence[]{getString(R.string.medl_choice_all),
                                getString(R.string.medl_choice_journal_article),
                                getString(R.string.medl_choice_clinical_trial),
                                getString(R.string.medl_choice_randomized_controlled_trial),
                                getString(R.string.medl_choice_controlled_clinical_trial),
                                getString(R.string.medl_choice_meta_analysis),
                                getString(R.string.medl_choice_review),
                                getString(R.string.medl_choice_practice_guideline),
                                getString(R.string.medl_choice_cpc),
                                getString(R.string.medl_choice_editorial),
                                getString(R.string.medl_choice_letter),
                                getString(R.string.medl_choice_news)
                        };
                        String[] values = {"", "pubtype=Journal+Article", "pubtype=Clinical+Trial",
                                "pubtype=Randomized+Controlled+Trial", "pubtype=Controlled+Clinical+Trial",
                                "pubtype=Meta+Analysis", "pubtype=Review", "pubtype=Practice+Guideline",
                                "pubtype=Clinical+Conference", "pubtype=Editorial", "pubtype=Letter", "pubtype=News"};
                        lvh.setStrings(getString(R.string.medl_limit_pub_type), choices, values, 0);
                    } else if (position == limPosPubDate) {
                        choices = new CharSequence[]{getString(R.string.medl_choice_no_limit),
                                getString(R.string.medl_choice_30_days),
                                getString(R.string.medl_choice_60_days),
                                getString(R.string.medl_choice_90_days),
                                getString(R.string.medl_choice_180_days),
                                getString(R.string.medl_choice_1_year),
                                getString(R.string.medl_choice_2_years),
                                getString(R.string.medl_choice_5_years),
                                getString(R.string.medl_choice_10_years)
                        };
                        // Each date choice is sent as a day count; for example the one-year choice
                        // at index 5 maps to pubdate=365.
                        String[] values = {"", "pubdate=30", "pubdate=60", "pubdate=90",
                                "pubdate=180", "pubdate=365", "pubdate=730", "pubdate=1825", "pubdate=3650"};
                        lvh.setStrings(getString(R.string.medl_limit_pub_date), choices, values, 0);
                    }

                    // The chain has no else, so a position matching no field leaves choices null
                    // and is not recorded.
                    if (choices != null) {
                        bindLimit(position, lvh);
                    }
                    break;

            }

        }

        @Override
        public int getItemCount() {
            // Set to 7 or 6 in the constructor, depending on whether the Journals row is present.
            return numListItems;
        }


    }

    /**
     * this class encapsulates one of the list items, allowing a value to be set
     */

    public class LimitViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView limitNameTV;
        private TextView limitValueTV;
        /**
         * Both stay null until setStrings runs; the dialog and getValue read them.
         */
        private CharSequence[] choices = null;
        private String[] values = null;
        /**
         * Indexes both choices and values. Every caller passes arrays of equal length, so one
         * index is valid for both.
         */
        private int curChoice = 0;

        public LimitViewHolder(LinearLayout ll) {
            super(ll);

            limitNameTV = (TextView) ll.findViewById(R.id.limit_name_tv);
            limitValueTV = (TextView) ll.findViewById(R.id.limit_value_tv);

            // A tap anywhere on the row opens the choice dialog.
            ll.setOnClickListener(this);
        }

        /**
         * curChoice must be a valid index into choices, because the value text is read from it
         * before the fields are stored.
         */
        public void setStrings(String limitName, CharSequence[] choices, String[] values, int curChoice) {
            limitNameTV.setText(limitName);
            limitValueTV.setText(choices[curChoice]);

            this.choices = choices;
            this.values = values;
            this.curChoice = curChoice;
        }

        /**
         * Updates only this holder. A pick that must survive recycling also has to be written to
         * limitChoices, as onClick and bindLimit do.
         */
        public void setChoice(int curChoice) {
            this.curChoice = curChoice;
            limitValueTV.setText(choices[curChoice]);
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The dialog opens with the current index preselected.
            builder.setSingleChoiceItems(choices, curChoice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setChoice(which);
                    // Recording the pick by adapter position lets getSearchData and later rebinds
                    // of this position see it, even after this holder is reused for another row.
                    sla.limitChoices.put(getAdapterPosition(), which);
                    dialog.dismiss();
                }
            });

            builder.setTitle(limitNameTV.getText());

            // Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        public String getName() { return limitNameTV.getText().toString(); }

        /**
         * Returns null before setStrings has run.
         */
        public String getValue() { return values == null ? null : values[curChoice].toString(); }
    }

}
