/*
 * Start screen: the search button or the keyboard's search key opens a picker of every sellelio
 * name, and tapping one searches that single provider with the current query. The extended search
 * button opens ExtendedSearchActivity with the typed query and an ad flag from AdsPurchaseManager,
 * and the settings button opens SettingsActivity. onCreate also initializes the mobile ads SDK and
 * starts the purchase manager's connection.
 */
package sellelio.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import sellelio.downloader.channel.SearchRequest;

/**
 * Start screen with a query field, a one-sellelio quick search, a button to the extended search
 * and a button to the settings.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Read by SellelioPickerDialog through getActivity() at the moment a name is tapped.
     */
    private EditText queryInput;
    /**
     * Compared by identity in onClick to tell which button was tapped.
     */
    private Button searchButton, extendedSearchButton, settingsButton;

    /**
     * Tapping a name immediately searches that single sellelio with the current query.
     */
    public static class SellelioPickerDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retaining keeps the picker across rotation; onDestroyView below keeps its dialog
            // from being dismissed.
            setRetainInstance(true);

            // Taken from the LinkedHashMap's keys in insertion order; final so the click listener
            // can map the tapped index back to a name.
            final String[] adapterNames = ExtendedSearchActivity.sellelioAdapters.keySet().toArray(new String[0]);

            // Create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_selectmediathek_title);

            builder.setItems(adapterNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Create search request from user input and show progress dialog
                    SearchRequest request = new SearchRequest();
                    // The query is read and trimmed when the name is tapped, so a whitespace-only
                    // query counts as empty.
                    request.searchText = ((WelcomeActivity) getActivity()).queryInput.getText().toString().trim();
                    // Each request built here holds exactly one provider, the one tapped.
                    request.channels.add(ExtendedSearchActivity.sellelioAdapters.get(adapterNames[which]));

                    // Validate input
                    if (request.searchText.isEmpty())
                        ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_error, R.string.error_query_empty);
                    else {
                        // Firebase
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, request.searchText);
                        // Always 1, because this picker searches exactly one sellelio.
                        params.putInt("sellelio_count", 1);
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SEARCH, params);

                        // Display progress dialog
                        dismiss();
                        // The picker is dismissed before this dialog is shown; both use the tag
                        // "dialog".
                        SearchProgressDialog searchProgressDialog = new SearchProgressDialog();

                        Bundle args = new Bundle();
                        args.putSerializable("videoSearchOptions", request);
                        // The ad flag is evaluated at tap time, not when the screen was created.
                        args.putBoolean("isAdsEnabled", AdsPurchaseManager.getInstance().shouldShowAds(getActivity()));
                        searchProgressDialog.setArguments(args);

                        searchProgressDialog.show(getFragmentManager(), "dialog");
                    }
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

    private void showSellelioPicker() {
        new SellelioPickerDialog().show(getFragmentManager(), "dialog");
    }

    @Override
    public void onClick(View v) {
        // Any other view passed here is ignored.
        if (v == searchButton) {
            // Show SellelioPickerDialog
            showSellelioPicker();
        } else if (v == extendedSearchButton) {
            // Start extended search activity with query from queryInput
            Intent intent = new Intent(this, ExtendedSearchActivity.class);
            // The query is passed untrimmed; ExtendedSearchActivity trims it when it builds its
            // request.
            intent.putExtra("query", queryInput.getText().toString());
            intent.putExtra("isAdsEnabled", AdsPurchaseManager.getInstance().shouldShowAds(this));
            startActivity(intent);
        } else if (v == settingsButton) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start screen runs without an action bar.
        getActionBar().hide();
        setContentView(R.layout.activity_welcome);

        ((TextView)this.findViewById(R.id.welcome_label_appversion)).setText(getString(R.string.welcome_label_appversion, "1.4.3"));

        queryInput = (EditText)this.findViewById(R.id.searchform_text_query);
        queryInput.setOnEditorActionListener(this);

        searchButton = (Button)this.findViewById(R.id.searchform_button_search);
        searchButton.setOnClickListener(this);

        extendedSearchButton = (Button)this.findViewById(R.id.welcome_button_extendedsearch);
        extendedSearchButton.setOnClickListener(this);

        settingsButton = (Button)this.findViewById(R.id.welcome_button_settings);
        settingsButton.setOnClickListener(this);

        // Init ads
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Start the purchase manager's connection
        AdsPurchaseManager.getInstance().startConnection(this);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the search key on the query field opens the picker and consumes the event;
        // everything else returns false.
        if (textView == queryInput && actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Show SellelioPickerDialog when the search action is triggered
            showSellelioPicker();
            return true;
        }

        return false;
    }
}
