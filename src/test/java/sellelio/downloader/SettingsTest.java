/*
 * Drives the settings screen through Robolectric and checks what its preferences change elsewhere
 * in the app. Each test opens the screen through the start screen's Settings button, taps rows by
 * preference key and reads checkbox states, dialog messages and the screens opened next. The
 * billing stub's store and AdsPurchaseManager's instance are static and so shared across tests,
 * which is why the @Before resets both before every test. A test registers products or purchases
 * with BillingClient before or after opening the screen to choose which purchase path the app
 * takes.
 */
package sellelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;

import mediathek.MediathekServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A fresh purchase manager over an empty store; a test registers what the store knows. */
    @Before
    public void emptyStore() throws Exception {
        BillingClient.clearStore();
        // The private static field is nulled by reflection, since a test cannot reach it
        // otherwise; together with clearStore this keeps one test's store and manager from leaking
        // into the next.
        Field instance = AdsPurchaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The settings screen, opened with the start screen's Settings button. */
    static Activity settings() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // The button only records a start intent, which Robolectric does not launch;
        // getNextStartedActivity takes it so SettingsActivity starts with exactly the intent the
        // app built, and visible() attaches the window so the list gets laid out.
        welcome.findViewById(R.id.welcome_button_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().visible().get();
    }

    static PreferenceScreen screen(Activity settings) {
        // The preference fragment must sit in android.R.id.content, or the cast fails.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    /** Taps the preference's row in the settings list. */
    static void click(Activity settings, String key) {
        PreferenceScreen screen = screen(settings);
        ListView list = settings.findViewById(android.R.id.list);
        // Only top-level preferences are searched, and the list row index is taken to equal the
        // preference index; a key that matches none taps nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (key.equals(screen.getPreference(i).getKey()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Runs the looper so the click handler and any dialog it opens take effect before the
        // caller checks.
        Ui.idle();
    }

    static boolean checked(Activity settings, String key) {
        // An unknown key gives null here and so a NullPointerException; the preference must be a
        // CheckBoxPreference.
        return ((CheckBoxPreference) screen(settings).findPreference(key)).isChecked();
    }

    @Test
    public void preferenceKeepsItsValueAndTheListHonoursIt() throws Exception {
        Activity settings = settings();
        // The screen holds seven preferences, so adding one to the preference layout changes this
        // number.
        assertEquals(7, screen(settings).getPreferenceCount());
        assertFalse(checked(settings, "show_download_size"));
        click(settings, "show_previewpicture_list");
        // The preview picture setting starts checked, so a single tap turns it off.
        assertFalse(checked(settings, "show_previewpicture_list"));

        MediathekServer.start();
        Activity list = Robolectric.buildActivity(VideoListActivity.class, ListAndDetailsTest.search("Tatort Nacht", 0)).setup().visible().get();
        Ui.await(() -> ListAndDetailsTest.screen(list).contains("1:29:00 h"));
        // After the search result row appears, no preview picture container exists, showing the
        // list reads the setting just changed.
        assertNull(list.findViewById(R.id.item_videolist_container_previewpicture));
    }

    @Test
    public void unboughtProductOffersTheUpgrade() {
        // Registered before the screen opens, so the price is known when the row is tapped.
        BillingClient.registerProduct("remove_ads_1", "1,99 €");
        Activity settings = settings();
        click(settings, "show_ads");
        assertEquals("Remove all ads for 1,99 €?", Ui.awaitMessage());
        // Tapping does not uncheck the row while the product is not owned.
        assertTrue(checked(settings, "show_ads"));
        AlertDialog upgrade = (AlertDialog) Ui.dialog();
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // The positive button starts the stub's purchase flow, which never completes, so ads stay
        // on.
        assertFalse(AdsPurchaseManager.getInstance().isAdsRemoved());
        click(settings, "show_ads");
        ((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Ui.awaitMessage().startsWith("The ad-free version costs 1,99 €."));
        assertTrue(checked(settings, "show_ads"));
    }

    @Test
    public void noStoreGivesErrorAndReconnects() {
        Activity settings = settings();
        // the store offers the product only after the start screen connected: no price is known
        BillingClient.registerProduct("remove_ads_1", "1,99 €");
        click(settings, "show_ads");
        // With no price known, the tap shows the no-purchase error instead of an offer.
        assertEquals(settings.getString(R.string.upgrade_error_noiap), Ui.awaitMessage());
        assertTrue(checked(settings, "show_ads"));
        // the error connected again, which found the price
        click(settings, "show_ads");
        assertEquals("Remove all ads for 1,99 €?", Ui.awaitMessage());
    }

    @Test
    public void boughtProductTurnsAdsOffOnEveryScreen() {
        BillingClient.registerProduct("remove_ads_1", "1,99 €");
        BillingClient.registerPurchase("remove_ads_1");
        Activity settings = settings();
        // The owned purchase is not applied yet; only tapping the row finds it and turns ads off.
        assertTrue(AdsPurchaseManager.getInstance().shouldShowAds(settings));
        click(settings, "show_ads");
        assertFalse(checked(settings, "show_ads"));
        assertFalse(AdsPurchaseManager.getInstance().shouldShowAds(settings));

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.findViewById(R.id.welcome_button_extendedsearch).performClick();
        Intent extended = shadowOf(welcome).getNextStartedActivity();
        // The default true makes a missing extra fail the test, so the start screen must pass
        // false explicitly.
        assertFalse(extended.getBooleanExtra("isAdsEnabled", true));
        Activity search = Robolectric.buildActivity(ExtendedSearchActivity.class, extended).setup().get();
        assertNull(search.findViewById(R.id.ad_banner));
    }

    @Test
    public void aboutShowsTheVersionAndMenusLeadOn() {
        Activity settings = settings();
        click(settings, "about");
        Intent about = shadowOf(settings).getNextStartedActivity();
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Sellelio Downloader, version 1.4.3", ((TextView) aboutScreen.findViewById(R.id.about_appversion)).getText().toString());
        shadowOf(aboutScreen).clickMenuItem(android.R.id.home);
        assertTrue(aboutScreen.isFinishing());

        Activity search = Robolectric.buildActivity(ExtendedSearchActivity.class, new Intent()).setup().get();
        RoboMenu menu = new RoboMenu(search);
        // The options menu is filled into a RoboMenu by hand so its items can be looked up.
        search.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_home));
        shadowOf(search).clickMenuItem(R.id.menu_home);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        shadowOf(search).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // An id the menu does not know is left unhandled, giving false.
        assertFalse(MenuActions.handleMenuItem(search, new RoboMenuItem(12345)));
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertTrue(search.isFinishing());
    }
}
