/*
 * Drives the result grid and the details screen through real quick searches against
 * MediathekServer. search() types a query on WelcomeActivity, picks a mediathek by its index in
 * the picker and returns the intent that the welcome screen started; tests build VideoListActivity
 * or VideoDetailsActivity from it by hand. Screens are compared as joined text from Ui.texts.
 * Ui.await waits for rows, dates and download buttons, because these fill in after background
 * loads. DownloadTest uses these static helpers as well.
 */
package sellelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import mediathek.MediathekServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import sellelio.downloader.channel.VideoItem;

/** A large screen, so that the grid shows three columns and every row of the first pages at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h2000dp")
public class ListAndDetailsTest {

    @Before
    public void startServer() throws Exception {
        MediathekServer.start();
    }

    /** The result list's intent, from a quick search in the given mediathek. */
    static Intent search(String query, int mediathek) {
        // A fresh welcome screen each call, so earlier searches leave nothing behind.
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        ((EditText) welcome.findViewById(R.id.searchform_text_query)).setText(query);
        welcome.findViewById(R.id.searchform_button_search).performClick();
        // The index is the position in the mediathek picker; 0 is the first entry and 1 is "ZDF
        // Das Zweite" (see SearchTest).
        shadowOf((AlertDialog) Ui.dialog()).clickOnItem(mediathek);
        return Ui.awaitStarted(welcome);
    }

    static RecyclerView grid(Activity activity) {
        // Reads the fragment's recyclerView field directly, so this breaks if a different fragment
        // fills the content view.
        return ((VideoResultListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).recyclerView;
    }

    static String screen(Activity activity) {
        return Ui.texts(activity.getWindow().getDecorView());
    }

    /** The details screen of the first row whose text has title, opened by a tap on it. */
    static Activity openDetails(Activity list, String title) {
        RecyclerView grid = grid(list);
        // Only rows attached to the grid are searched, so the title must be on screen; the class's
        // large window shows every row of the first pages.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Ui.texts(grid.getChildAt(i)).contains(title)) {
                grid.getChildAt(i).performClick();
                // The intent started by the tap is turned into a running details activity by hand,
                // because the activity that starts it is not launched on its own here.
                return Robolectric.buildActivity(VideoDetailsActivity.class, Ui.awaitStarted(list)).setup().visible().get();
            }
        throw new AssertionError(title + " not in " + screen(list));
    }

    static String downloadRows(Activity details) {
        LinearLayout rows = details.findViewById(R.id.videodetails_container_downloads);
        return Ui.texts(rows);
    }

    @Test
    public void listRowsLoadAndTheNextPageArrives() {
        Activity list = Robolectric.buildActivity(VideoListActivity.class, search("Berlin", 0)).setup().visible().get();
        RecyclerView grid = grid(list);
        // 5 matches: the end of the first page shows, so the second one loads, then an empty one;
        // the row whose page lacks its player data goes
        Ui.await(() -> grid.getAdapter().getItemCount() == 4 && screen(list).contains("11.02.2018"));
        String texts = screen(list);
        // 5340 s shows as "1:29:00 h" and a 45-minute video as "45:00 min"; dates show as
        // dd.MM.yyyy.
        assertTrue(texts, texts.contains("Tatort: Die Berliner Nacht\nTatort\nZwei Kommissare ermitteln eine Nacht lang in Berlin.\n1:29:00 h\n04.03.2018"));
        assertTrue(texts, texts.contains("Berlin von oben\nDokumentation\nDie Hauptstadt Berlin aus der Luft gesehen.\n45:00 min\n11.02.2018"));
        assertFalse(texts, texts.contains("Berlin im Mai"));
    }

    /** A window narrower than a column: one column; a row scrolled off and back while its details load gets them. */
    @Test
    @Config(qualifiers = "w240dp-h400dp")
    public void narrowWindowAndARowScrolledOffAndBack() {
        Intent found = search("Berlin", 0);
        View first;
        // With hold(true) in force, the row's details are still loading while it is scrolled off
        // and back.
        MediathekServer.hold(true);
        try {
            RecyclerView grid = grid(Robolectric.buildActivity(VideoListActivity.class, found).setup().visible().get());
            // Span count 1 in this narrow window.
            assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            first = grid.getChildAt(0);
            // Scrolling one pixel more than the row's height moves it fully off, so it is detached
            // and has no parent.
            grid.scrollBy(0, first.getHeight() + 1);
            assertNull(first.getParent());
            grid.scrollBy(0, -first.getHeight() - 1);
            // Scrolling back must give the same View again, so the load that finishes later has to
            // update that very view.
            assertSame(first, grid.getChildAt(0));
        } finally {
            MediathekServer.hold(false);
        }
        // The row's date appears only once its details have loaded after the hold is lifted.
        Ui.await(() -> Ui.texts(first).contains("04.03.2018"));
    }

    @Test
    public void detailsEndWithDownloadButtonsAndRelatedVideos() {
        Activity list = Robolectric.buildActivity(VideoListActivity.class, search("Tatort Nacht", 0)).setup().visible().get();
        Ui.await(() -> screen(list).contains("1:29:00 h"));
        Activity details = openDetails(list, "Tatort: Die Berliner Nacht");
        Ui.await(() -> downloadRows(details).contains("Very high"));
        // The rows follow videoUrls' order, lowest first, each followed by its button.
        assertEquals("Low\nDownload\nMedium\nDownload\nHigh\nDownload\nVery high\nDownload\n", downloadRows(details));
        String texts = screen(details);
        assertTrue(texts, texts.contains("Tatort: Die Berliner Nacht\nTatort\nZwei Kommissare ermitteln eine Nacht lang in Berlin.\n1:29:00 h\n04.03.2018\nDas Erste\nOpen the web page"));
        assertTrue(texts, texts.contains("Related videos\nTatort: Schnee über Berlin"));
    }

    static Activity details(String query, int mediathek) {
        // Skips the list screen: the first search hit goes straight into the details intent, with
        // ads turned off.
        VideoItem item = ((List<VideoItem>) search(query, mediathek).getSerializableExtra("videoResultList")).get(0);
        Intent intent = new Intent().putExtra("videoItem", item).putExtra("isAdsEnabled", false);
        return Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().visible().get();
    }

    @Test
    public void fileSizesDropMissingQualitiesAndNoDownloadShowsPlaceholder() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_download_size", true).commit();
        Activity details = details("Zeuge", 0);
        Ui.await(() -> downloadRows(details).contains("Medium"));
        // With sizes shown, the two qualities that are missing on the server are dropped; only Low
        // and Medium stay.
        assertEquals("Low (1 MB)\nDownload\nMedium (2 MB)\nDownload\n", downloadRows(details));
        // No banner with isAdsEnabled false.
        assertNull(details.findViewById(R.id.ad_banner));

        Activity nothing = details("Sportschau", 0);
        Ui.await(() -> downloadRows(nothing).contains("No download"));
        // A video without any stream URL shows a placeholder row and a toast.
        assertEquals(nothing.getString(R.string.videodetails_label_nodownloadavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionFailureOffersTryAgainAndContentFailureClosesTheScreen() throws Exception {
        Intent found = search("Tatort Nacht", 0);
        MediathekServer.stop();
        Activity details;
        try {
            details = Robolectric.buildActivity(VideoDetailsActivity.class,
                    new Intent().putExtras(found).putExtra("videoItem",
                            ((List<VideoItem>) found.getSerializableExtra("videoResultList")).get(0))).setup().visible().get();
            // With the server stopped, loading the details fails as a connection failure, which
            // offers a "Try again" row instead of closing the screen.
            Ui.await(() -> downloadRows(details).contains("Try again"));
        } finally {
            MediathekServer.start();
        }
        details.findViewById(R.id.item_videodetails_button_tryagain).performClick();
        Ui.await(() -> downloadRows(details).contains("Very high"));

        Activity broken = details("Mai", 0);
        // A page without player data is a content failure: a dialog shows, and confirming it
        // closes the screen.
        assertEquals(broken.getString(R.string.error_videodetails_format_invalid), Ui.awaitMessage());
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(broken.isFinishing());
    }

    @Test
    public void failedPageGivesTryAgainRowAndRecreationKeepsTheList() throws Exception {
        Intent found = search("Berlin", 0);
        MediathekServer.stop();
        ActivityController<VideoListActivity> controller;
        try {
            controller = Robolectric.buildActivity(VideoListActivity.class, found).setup().visible();
            // the second page fails: a try-again row takes the loading row's place as the user scrolls
            Ui.await(() -> {
                // Scrolling one pixel per poll keeps reaching the end of the list, so the next
                // page load goes on being triggered until its failure row shows.
                grid(controller.get()).scrollBy(0, 1);
                return screen(controller.get()).contains("Try again");
            });
        } finally {
            MediathekServer.start();
        }
        View retry = controller.get().findViewById(R.id.item_videolist_button_tryagain);
        retry.performClick();
        Ui.await(() -> screen(controller.get()).contains("Berlin von oben"));
        // The recreated activity must show the loaded rows again.
        controller.recreate();
        Ui.await(() -> screen(controller.get()).contains("Berlin von oben"));
    }
}
