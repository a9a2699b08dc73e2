/*
 * Covers both search forms. Quick search from WelcomeActivity goes through its mediathek picker
 * and progress dialog. Extended search in ExtendedSearchActivity covers mediathek selection, date
 * range, sort order and recreation. The tests also check the validation, no-result and connection
 * error messages. Most tests inspect the intent that a form starts for VideoListActivity: the hits
 * under videoResultList and the SearchRequest under videoSearchOptions.
 */
package sellelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediathek.MediathekServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.SortOrder;
import sellelio.downloader.channel.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void startServer() throws Exception {
        MediathekServer.start();
    }

    static WelcomeActivity welcome(String query) {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        ((EditText) activity.findViewById(R.id.searchform_text_query)).setText(query);
        return activity;
    }

    /** Picks a mediathek in the quick search's picker. */
    static void pick(int index) {
        AlertDialog picker = (AlertDialog) Ui.dialog();
        shadowOf(picker).clickOnItem(index);
    }

    @Test
    public void quickSearchOpensTheResultList() {
        WelcomeActivity activity = welcome("Tatort");
        activity.findViewById(R.id.searchform_button_search).performClick();
        AlertDialog picker = (AlertDialog) Ui.dialog();
        // 24 mediatheks in the picker.
        assertEquals(24, picker.getListView().getCount());
        assertEquals("ZDF Das Zweite", picker.getListView().getItemAtPosition(1));
        pick(0);
        ProgressDialog progress = (ProgressDialog) Ui.dialog();
        // The progress dialog names the channel being searched.
        Ui.await(() -> Ui.texts(progress.getWindow().getDecorView()).contains("Searching ARD …"));

        Intent list = Ui.awaitStarted(activity);
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        List<VideoItem> found = (List<VideoItem>) list.getSerializableExtra("videoResultList");
        assertEquals(3, found.size());
        assertTrue(found.get(0).title.startsWith("Tatort"));
        SearchRequest request = (SearchRequest) list.getSerializableExtra("videoSearchOptions");
        assertEquals("Tatort", request.searchText);
        // Ads are on unless the starting intent turns them off.
        assertTrue(list.getBooleanExtra("isAdsEnabled", false));
    }

    @Test
    public void recreationWhileSearchingOpensTheListOnce() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.searchform_text_query)).setText("Tatort");
        controller.get().findViewById(R.id.searchform_button_search).performClick();
        pick(0);
        // the progress dialog shows and its search starts; the device turns before it ends
        controller.get().getFragmentManager().executePendingTransactions();
        controller.recreate();
        WelcomeActivity activity = controller.get();
        assertTrue(Ui.dialog() instanceof ProgressDialog);
        // The list opens once.
        Ui.awaitStarted(activity);
        // About half a second of idling: a second start from the recreated screen would show up
        // here.
        for (int i = 0; i < 50; i++) {
            Ui.idle();
            Thread.sleep(10);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void extendedSearchWithTwoMediatheksDatesAndLatest() {
        WelcomeActivity welcome = welcome("Berlin");
        welcome.findViewById(R.id.welcome_button_extendedsearch).performClick();
        Intent started = shadowOf(welcome).getNextStartedActivity();
        ActivityController<ExtendedSearchActivity> controller =
                Robolectric.buildActivity(ExtendedSearchActivity.class, started).setup();
        ExtendedSearchActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.searchform_label_selectedmediatheklist);
        // ARD Das Erste and ZDF Das Zweite are the preselected pair.
        assertTrue(label.getText().toString().contains("ARD Das Erste\nZDF Das Zweite"));

        // Drop ARD, add ZDFinfo and ARD again: the selection keeps the click order
        activity.findViewById(R.id.searchform_button_changemediathek).performClick();
        AlertDialog select = (AlertDialog) Ui.dialog();
        // Index 0 is ARD, 17 is ZDFinfo; the second tap on 0 selects ARD again, so it moves behind
        // ZDFinfo.
        shadowOf(select).clickOnItem(0);
        shadowOf(select).clickOnItem(17);
        shadowOf(select).clickOnItem(0);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(label.getText().toString().contains("ZDF Das Zweite\nZDFinfo\nARD Das Erste"));

        ((CheckBox) activity.findViewById(R.id.searchform_checkbox_daterange)).setChecked(true);
        activity.findViewById(R.id.searchform_button_daterange_from).performClick();
        DatePickerDialog from = (DatePickerDialog) Ui.dialog();
        // Months are zero-based, so month 1 is February, shown as "01.02.2018".
        from.updateDate(2018, 1, 1);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("01.02.2018", ((Button) activity.findViewById(R.id.searchform_button_daterange_from)).getText().toString());
        activity.findViewById(R.id.searchform_button_sortorder).performClick();
        // Item 1 of the sort choices is "Latest first".
        shadowOf((AlertDialog) Ui.dialog()).clickOnItem(1);
        assertEquals("Latest first", ((Button) activity.findViewById(R.id.searchform_button_sortorder)).getText().toString());

        // The choices survive recreation
        controller.recreate();
        activity = controller.get();
        label = activity.findViewById(R.id.searchform_label_selectedmediatheklist);
        assertTrue(label.getText().toString().contains("ZDF Das Zweite\nZDFinfo\nARD Das Erste"));
        assertEquals("01.02.2018", ((Button) activity.findViewById(R.id.searchform_button_daterange_from)).getText().toString());

        activity.findViewById(R.id.searchform_button_search).performClick();
        Intent list = Ui.awaitStarted(activity);
        SearchRequest request = (SearchRequest) list.getSerializableExtra("videoSearchOptions");
        assertEquals(SortOrder.Latest, request.sortOrder);
        // Three selected channels reach the request in the order shown.
        assertEquals(3, request.channels.size());
        List<String> titles = new ArrayList<>();
        for (VideoItem item : (List<VideoItem>) list.getSerializableExtra("videoResultList"))
            titles.add(item.title);
        // each mediathek's first page from February on, latest first, interleaved in selection order
        assertEquals(Arrays.asList("Terra X: Die Wikinger in Berlin", "Wikinger: Krieger aus dem Norden",
                "Tatort: Die Berliner Nacht", "Konzert in Berlin", "Berlin von oben", "logo! Kinder in Berlin"), titles);
    }

    @Test
    public void validationErrorsAndNoResultNotice() {
        // A query of blanks counts as empty.
        WelcomeActivity welcome = welcome("   ");
        welcome.findViewById(R.id.searchform_button_search).performClick();
        pick(0);
        assertEquals(welcome.getString(R.string.error_query_empty), Ui.awaitMessage());

        welcome = welcome("Nichtvorhanden");
        EditText query = welcome.findViewById(R.id.searchform_text_query);
        // The search key on the keyboard starts the same picker as the button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        pick(2);
        assertEquals(welcome.getString(R.string.notice_search_no_results), Ui.awaitMessage());

        Intent intent = new Intent().putExtra("query", "Berlin").putExtra("isAdsEnabled", false);
        ExtendedSearchActivity activity = Robolectric.buildActivity(ExtendedSearchActivity.class, intent).setup().get();
        assertNull(activity.findViewById(R.id.ad_banner));
        ((CheckBox) activity.findViewById(R.id.searchform_checkbox_daterange)).setChecked(true);
        activity.findViewById(R.id.searchform_button_daterange_to).performClick();
        DatePickerDialog to = (DatePickerDialog) Ui.dialog();
        // An end date of 1 January 2000 makes the range invalid, so the search is refused.
        to.updateDate(2000, 0, 1);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        activity.findViewById(R.id.searchform_button_search).performClick();
        assertEquals(activity.getString(R.string.error_daterange_invalid), Ui.awaitMessage());

        ((CheckBox) activity.findViewById(R.id.searchform_checkbox_daterange)).setChecked(false);
        ((EditText) activity.findViewById(R.id.searchform_text_query)).setText("");
        activity.findViewById(R.id.searchform_button_search).performClick();
        assertEquals(activity.getString(R.string.error_query_empty), Ui.awaitMessage());

        ((EditText) activity.findViewById(R.id.searchform_text_query)).setText("Berlin");
        activity.findViewById(R.id.searchform_button_changemediathek).performClick();
        AlertDialog select = (AlertDialog) Ui.dialog();
        // Taps on 0 and 1 unselect the two preselected channels, leaving none.
        shadowOf(select).clickOnItem(0);
        shadowOf(select).clickOnItem(1);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        activity.findViewById(R.id.searchform_button_search).performClick();
        assertEquals(activity.getString(R.string.error_no_sellelio_selected), Ui.awaitMessage());
        // An invalid form only shows a message; the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failingSiteGivesConnectionError() {
        WelcomeActivity welcome = welcome("Berlin");
        welcome.findViewById(R.id.searchform_button_search).performClick();
        // The server stops while the picker is open, so the search itself fails.
        MediathekServer.stop();
        try {
            pick(2);
            String message = Ui.awaitMessage();
            assertTrue(message, message.startsWith("The search failed: Could not connect to server"));
        } finally {
            try {
                MediathekServer.start();
            } catch (Exception e) {
                // start() throws checked exceptions, which this test method does not declare, so
                // they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
