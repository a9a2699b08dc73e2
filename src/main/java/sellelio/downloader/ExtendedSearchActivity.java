/*
 * Search form that collects a query, a set of sellelio names, an optional date range and a sort
 * order, and on submit turns them into a SearchRequest handed to a SearchProgressDialog along with
 * the ad flag. The static sellelioAdapters map is the catalogue of searchable providers; the
 * selection list holds its keys, and both the select dialog here and WelcomeActivity's picker read
 * it. The nested dialog fragments are retained across configuration changes and report back by
 * casting getActivity() to this class and calling setSelectedMediatheks, setSortOrder or
 * updateDateButtons. Selection, date range and sort order survive recreation through
 * onSaveInstanceState and the restore branch in onCreate.
 */
package sellelio.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import sellelio.downloader.channel.ArdAlphaChannel;
import sellelio.downloader.channel.ArdChannel;
import sellelio.downloader.channel.ArdOneChannel;
import sellelio.downloader.channel.ArteDeChannel;
import sellelio.downloader.channel.ArteEnChannel;
import sellelio.downloader.channel.ArteEsChannel;
import sellelio.downloader.channel.ArteFrChannel;
import sellelio.downloader.channel.ArteItChannel;
import sellelio.downloader.channel.ArtePlChannel;
import sellelio.downloader.channel.BrChannel;
import sellelio.downloader.channel.ChannelProvider;
import sellelio.downloader.channel.DwChannel;
import sellelio.downloader.channel.HrChannel;
import sellelio.downloader.channel.MdrChannel;
import sellelio.downloader.channel.NdrChannel;
import sellelio.downloader.channel.OrfChannel;
import sellelio.downloader.channel.RbbChannel;
import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.SortOrder;
import sellelio.downloader.channel.SrChannel;
import sellelio.downloader.channel.SwrChannel;
import sellelio.downloader.channel.WdrChannel;
import sellelio.downloader.channel.ZdfAllChannel;
import sellelio.downloader.channel.ZdfInfoChannel;
import sellelio.downloader.channel.ZdfKulturChannel;
import sellelio.downloader.channel.ZdfNeoChannel;
import sellelio.downloader.channel.ZdfTiviChannel;

/**
 * Implementing the editor-action listener lets the keyboard's search key on the query field start
 * the same search as the search button.
 */
public class ExtendedSearchActivity extends Activity implements TextView.OnEditorActionListener {

    // Mapping a user-friendly-name to a ChannelProvider.
    // This collection determines which Mediatheks can be searched.
    static final LinkedHashMap<String, ChannelProvider> sellelioAdapters;

    static {
        // A LinkedHashMap keeps insertion order, so both picker dialogs list the names in the
        // order of these put calls. The keys double as the identifiers stored in selections and
        // saved state, so a key must not change while a selection may still hold it.
        sellelioAdapters = new LinkedHashMap<>();
        sellelioAdapters.put("ARD Das Erste", new ArdChannel());
        sellelioAdapters.put("ZDF Das Zweite", new ZdfAllChannel());
        sellelioAdapters.put("ORF Österreichischer Rundfunk", new OrfChannel());
        sellelioAdapters.put("BR Bayerischer Rundfunk", new BrChannel());
        sellelioAdapters.put("WDR Westdeutscher Rundfunk", new WdrChannel());
        sellelioAdapters.put("NDR Norddeutscher Rundfunk", new NdrChannel());
        sellelioAdapters.put("SWR Südwestrundfunk", new SwrChannel());
        sellelioAdapters.put("HR Hessischer Rundfunk", new HrChannel());
        sellelioAdapters.put("MDR Mitteldeutscher Rundfunk", new MdrChannel());
        sellelioAdapters.put("RBB Rundfunk Berlin-Brandenburg", new RbbChannel());
        sellelioAdapters.put("SR Saarländischer Rundfunk", new SrChannel());
        sellelioAdapters.put("DW Deutsche Welle", new DwChannel());
        sellelioAdapters.put("ARD-alpha", new ArdAlphaChannel());
        sellelioAdapters.put("ARD ONE", new ArdOneChannel());
        sellelioAdapters.put("ZDFtivi", new ZdfTiviChannel());
        sellelioAdapters.put("ZDFneo", new ZdfNeoChannel());
        sellelioAdapters.put("ZDFkultur", new ZdfKulturChannel());
        sellelioAdapters.put("ZDFinfo", new ZdfInfoChannel());
        sellelioAdapters.put("arte (Deutsch)", new ArteDeChannel());
        sellelioAdapters.put("arte (Français)", new ArteFrChannel());
        sellelioAdapters.put("arte (English)", new ArteEnChannel());
        sellelioAdapters.put("arte (Español)", new ArteEsChannel());
        sellelioAdapters.put("arte (Polski)", new ArtePlChannel());
        sellelioAdapters.put("arte (Italiano)", new ArteItChannel());
    }

    /**
     * Two-digit day and month and four-digit year, separated by dots; used only for the labels of
     * the two date buttons.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private EditText queryInput;
    private TextView selectedSellelioLabel;
    /**
     * Holds keys of sellelioAdapters, in the order they were picked. It must stay an ArrayList
     * because onSaveInstanceState casts it.
     */
    private List<String> selectedMediatheks = new ArrayList<>();
    private CheckBox dateRangeCheckBox;
    private Button dateFromButton, dateToButton, sortOrderButton;
    /**
     * These are the calendars shown on the date buttons and passed into the search request when
     * the date range box is ticked; they stay set even while the box is unticked.
     */
    private GregorianCalendar dateFrom, dateTo;
    /**
     * Starting order, which onCreate replaces from saved state when the activity is recreated.
     */
    private SortOrder sortOrder = SortOrder.Relevance;
    /**
     * Read from the launching intent in onCreate, true when the extra is absent, and passed on to
     * the progress dialog.
     */
    private boolean adsEnabled = true;

    /**
     * Replaces the selection and redraws the label: the heading resource, then each name in bold
     * on its own line. For names [A, B] the HTML is heading + "<br><b>A</b><br><b>B</b>"; an empty
     * list leaves one empty bold pair after the break.
     */
    private void setSelectedMediatheks(List<String> names) {
        // The list is kept as passed, not copied; every caller hands over an ArrayList, which the
        // cast in onSaveInstanceState needs.
        selectedMediatheks = names;

        selectedSellelioLabel.setText(Html.fromHtml(
                getResources().getString(R.string.searchform_label_selectedmediatheklist) + "<br><b>" + TextUtils.join("</b><br><b>", names) + "</b>")
        );
    }

    /**
     * Checks run in a fixed order: inverted date range, empty query, no providers. The first
     * failing check shows an error dialog and nothing starts; only when all pass are the sort
     * order attached, the search logged and the progress dialog shown.
     */
    private void startSearch() {
        SearchRequest searchRequest = new SearchRequest();
        // Trimming makes a whitespace-only query count as empty.
        searchRequest.searchText = queryInput.getText().toString().trim();

        // Set date range if checkbox is checked
        if (dateRangeCheckBox.isChecked()) {
            searchRequest.startDate = dateFrom;
            searchRequest.endDate = dateTo;

            // Compares instants in milliseconds, so equal values pass; dateTo even 1 ms before
            // dateFrom fails.
            if (searchRequest.endDate.getTimeInMillis() < searchRequest.startDate.getTimeInMillis()) {
                ErrorDialog.showErrorDialog(this, getResources().getString(R.string.title_dialog_error), getResources().getString(R.string.error_daterange_invalid));
                // Returning here, before providers are added, reports a bad range even if the
                // query is also empty.
                return;
            }
        }

        // Fill list of channel providers from selected sellelio names
        for (String name : selectedMediatheks) {
            // Providers follow selectedMediatheks, so they come in pick order. get returns null
            // for a name that is not a key, so only map keys may enter the selection.
            searchRequest.channels.add(sellelioAdapters.get(name));
        }

        // Validate /////

        if (searchRequest.searchText.isEmpty())
            ErrorDialog.showErrorDialog(this, getResources().getString(R.string.title_dialog_error), getResources().getString(R.string.error_query_empty));
        else if (searchRequest.channels.isEmpty())
            ErrorDialog.showErrorDialog(this, getResources().getString(R.string.title_dialog_error), getResources().getString(R.string.error_no_sellelio_selected));
        else {
            // Start search if validation was ok

            searchRequest.sortOrder = sortOrder;

            // Firebase
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchRequest.searchText);
            // Counts providers in the request, e.g. 2 for the default selection.
            params.putInt("sellelio_count", searchRequest.channels.size());
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SEARCH, params);

            // Display progress dialog and start search
            SearchProgressDialog searchProgressDialog = new SearchProgressDialog();

            // Same argument keys as in WelcomeActivity's SellelioPickerDialog.
            Bundle args = new Bundle();
            // SearchRequest must stay Serializable for putSerializable to accept it.
            args.putSerializable("videoSearchOptions", searchRequest);
            args.putBoolean("isAdsEnabled", adsEnabled);
            searchProgressDialog.setArguments(args);

            // Every dialog in this activity uses the same tag "dialog".
            searchProgressDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Redraws both date buttons from the current calendars; called from onCreate and after a date
     * is picked.
     */
    void updateDateButtons() {
        dateFromButton.setText(dateFormat.format(dateFrom.getTime()));
        dateToButton.setText(dateFormat.format(dateTo.getTime()));
    }

    /**
     * Stores the order and sets the matching button label; Default stores the order but keeps
     * whatever label the button already shows.
     */
    void setSortOrder(SortOrder newSortOrder) {
        sortOrder = newSortOrder;

        switch (sortOrder) {
            case Default:
                break;

            case Relevance:
                sortOrderButton.setText(R.string.searchform_button_sortorder_relevance);
                break;

            case Latest:
                sortOrderButton.setText(R.string.searchform_button_sortorder_latestfirst);
                break;

            default:
                // Any other constant throws, so a new SortOrder value needs its own case here.
                throw new AssertionError(sortOrder.name());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extendedsearch);


        // Restore state
        if (savedInstanceState != null) {
            // getStringArrayList returns an ArrayList, which keeps the cast in onSaveInstanceState
            // valid.
            selectedMediatheks = savedInstanceState.getStringArrayList("selectedSellelioAdapters");
            // Cast back to the GregorianCalendar type that onSaveInstanceState stored under this
            // key.
            dateFrom = (GregorianCalendar) savedInstanceState.getSerializable("dateRangeFromCalendar");
            dateTo = (GregorianCalendar) savedInstanceState.getSerializable("dateRangeToCalendar");
            sortOrder = (SortOrder) savedInstanceState.getSerializable("sortOrder");
        } else {
            // Set defaults
            selectedMediatheks.add("ARD Das Erste");
            // Both defaults are keys of sellelioAdapters; a default that isn't a key would make
            // startSearch add a null provider.
            selectedMediatheks.add("ZDF Das Zweite");

            dateFrom = new GregorianCalendar();
            // Only the year is lowered, so the default range runs from one year ago to now.
            dateFrom.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR) - 1); // set dateFrom to year before current date
            dateTo = new GregorianCalendar();
        }

        // The Up arrow is handled in onOptionsItemSelected, where it acts as back.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        queryInput = (EditText)this.findViewById(R.id.searchform_text_query);
        queryInput.setOnEditorActionListener(this);
        // Prefills the field with the query passed in by WelcomeActivity.
        queryInput.setText(getIntent().getStringExtra("query")); // Set query from intent extra

        selectedSellelioLabel = (TextView)this.findViewById(R.id.searchform_label_selectedmediatheklist);
        // Has to run after the label view is found, because setSelectedMediatheks writes into it.
        setSelectedMediatheks(selectedMediatheks); // Init label

        ((Button)this.findViewById(R.id.searchform_button_changemediathek)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reads selectedMediatheks through getActivity() and writes the result
                // back on OK.
                new SellelioSelectDialog().show(getFragmentManager(), "dialog");
            }
        });

        dateFromButton = (Button)this.findViewById(R.id.searchform_button_daterange_from);
        dateToButton = (Button)this.findViewById(R.id.searchform_button_daterange_to);
        dateRangeCheckBox = (CheckBox)this.findViewById(R.id.searchform_checkbox_daterange);

        // Relies on dateFrom and dateTo having been set by the restore or default branch above.
        updateDateButtons();

        dateFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show DatePickerDialog for dateFrom
                DatePickerFragment dateFragment = new DatePickerFragment();

                Bundle args = new Bundle();
                // The field's calendar itself goes into the arguments; the picker edits that
                // calendar in place and then asks for updateDateButtons.
                args.putSerializable("calendar", dateFrom);
                dateFragment.setArguments(args);

                dateFragment.show(getFragmentManager(), "dialog");
            }
        });

        dateToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show DatePickerDialog for dateTo
                DatePickerFragment dateFragment = new DatePickerFragment();

                Bundle args = new Bundle();
                // Same as for dateFrom, with the dateTo calendar.
                args.putSerializable("calendar", dateTo);
                dateFragment.setArguments(args);

                dateFragment.show(getFragmentManager(), "dialog");
            }
        });

        sortOrderButton = (Button)this.findViewById(R.id.searchform_button_sortorder);

        sortOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show SortOrderDialog
                new SortOrderDialog().show(getFragmentManager(), "dialog");
            }
        });

        // Runs after sortOrderButton is found so the label matches the restored or default order.
        setSortOrder(sortOrder);

        ((Button)this.findViewById(R.id.searchform_button_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        // Enable ads if specified in intent - if ads are enabled, create AdRequest and load ad
        adsEnabled = getIntent().getBooleanExtra("isAdsEnabled", true);

        // The banner is either loaded or removed from its parent entirely, so no empty ad space
        // remains when ads are off.
        AdView adBanner = (AdView)this.findViewById(R.id.ad_banner);

        if (adsEnabled)
            adBanner.loadAd(new AdRequest.Builder().build());
        else
            ((ViewGroup)adBanner.getParent()).removeView(adBanner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_standard, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the search action on the query field starts a search; other actions return false
        // and the default handling runs.
        if (textView == queryInput && actionId == EditorInfo.IME_ACTION_SEARCH) {
            startSearch();
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed(); // The ActionBar back button works just like the system back button
                handled = true;
                break;

            default:
                // Shared menu items are handled by MenuActions; anything it declines goes to the
                // framework default.
                handled = MenuActions.handleMenuItem(this, item);

                if (!handled)
                    handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The cast needs selectedMediatheks to be an ArrayList; each assignment in this class
        // keeps it one.
        outState.putStringArrayList("selectedSellelioAdapters", (ArrayList<String>)selectedMediatheks);
        outState.putSerializable("dateRangeFromCalendar", dateFrom);
        outState.putSerializable("dateRangeToCalendar", dateTo);
        outState.putSerializable("sortOrder", sortOrder);

        super.onSaveInstanceState(outState);
    }

    // Dialog fragments //

    public static class SortOrderDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retaining keeps this fragment alive across rotation; onDestroyView below keeps its
            // dialog open.
            setRetainInstance(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.searchform_label_sortorder);

            builder.setItems(R.array.sortorder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 1 maps to Latest and every other index to Relevance, so
                    // R.array.sortorder must list relevance first and latest second.
                    SortOrder newSortOrder = SortOrder.Relevance;

                    switch (which) {
                        case 1:
                            newSortOrder = SortOrder.Latest;
                            break;
                    }

                    ((ExtendedSearchActivity) getActivity()).setSortOrder(newSortOrder);
                    dismiss();
                }
            });

            return builder.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // Keep a retained dialog from being dismissed together with its view
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);

            super.onDestroyView();
        }
    }

    /**
     * Edits the calendar passed in its arguments and keeps it in a field so onDateSet can write to
     * it.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private GregorianCalendar calendar;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With a retained instance the calendar field survives configuration changes together
            // with the fragment.
            setRetainInstance(true);

            // Use the passed calendar's date as the date in the picker
            calendar = (GregorianCalendar) getArguments().getSerializable("calendar");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * DatePickerDialog months are zero-based like Calendar.MONTH, so the value is stored
         * unchanged; the time of day stays as it was.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            ((ExtendedSearchActivity) getActivity()).updateDateButtons();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // Keep a retained dialog from being dismissed together with its view
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);

            super.onDestroyView();
        }
    }

    /**
     * Works on a copy of the activity's selection, so Cancel leaves the activity untouched and
     * only OK hands the copy over through setSelectedMediatheks.
     */
    public static class SellelioSelectDialog extends DialogFragment {

        /**
         * Fixed when the dialog is first built, so the row indices the listener receives keep
         * pointing at the same names.
         */
        String[] sellelioAdapterNames;
        List<String> selectedSellelioNames = new ArrayList<>();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setRetainInstance(true);

            // The restore branch reloads both the row names and the working selection saved in
            // onSaveInstanceState.
            if (savedInstanceState != null) {
                // Resuming from saved state
                selectedSellelioNames = savedInstanceState.getStringArrayList("selectedSellelioList");
                sellelioAdapterNames = savedInstanceState.getStringArray("sellelioAdapters");
            } else {
                // Initialize from activity variables
                selectedSellelioNames = new ArrayList<>(((ExtendedSearchActivity)getActivity()).selectedMediatheks);

                // Get Channelprovider names from ChannelProvider map
                sellelioAdapterNames = ExtendedSearchActivity.sellelioAdapters.keySet().toArray(new String[0]);
            }

            // Create a bool array from selectedSellelioNames state (for selection state of items)
            boolean[] selectedSellelioIndices = new boolean[sellelioAdapterNames.length];

            // Marks each row whose name is selected; with the default selection of the first two
            // keys the array starts true, true and is false for the rest.
            for (int i = 0; i < selectedSellelioIndices.length; i++) {
                if (selectedSellelioNames.contains(sellelioAdapterNames[i]))
                    selectedSellelioIndices[i] = true;
            }

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_selectmediathek_title);

            // Set items list and selected items
            builder.setMultiChoiceItems(sellelioAdapterNames, selectedSellelioIndices, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // which indexes the same array the dialog lists, so the name matches the
                    // tapped row.
                    String name = sellelioAdapterNames[which];

                    // New picks are appended, so the list keeps pick order; the contains checks
                    // keep it free of duplicates.
                    if (isChecked) {
                        // if checked, add if doesn't exist yet
                        if (!selectedSellelioNames.contains(name))
                            selectedSellelioNames.add(name);
                    } else {
                        // if unchecked, remove if exists
                        if (selectedSellelioNames.contains(name))
                            selectedSellelioNames.remove(name);
                    }
                }
            });

            // OK passes the working list itself, which then becomes the activity's selection.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ExtendedSearchActivity)getActivity()).setSelectedMediatheks(selectedSellelioNames);
                }
            });

            // Cancel has no listener; the working copy is simply dropped.
            builder.setNegativeButton(android.R.string.cancel, null);

            return builder.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // Keep a retained dialog from being dismissed together with its view
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);

            super.onDestroyView();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saving both arrays lets a recreated dialog show the same rows and checks.
            outState.putStringArray("sellelioAdapters", sellelioAdapterNames);
            outState.putStringArrayList("selectedSellelioList", (ArrayList<String>)selectedSellelioNames);

            super.onSaveInstanceState(outState);
        }
    }
}
