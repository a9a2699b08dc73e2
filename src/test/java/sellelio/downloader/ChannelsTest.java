/*
 * Runs each channel's search, loadDetails and loadVideoUrls against MediathekServer and checks the
 * VideoItem fields they fill, paging, sort order and date ranges. It also checks how content
 * failures and connection failures mark the item. Channels are looked up in
 * ExtendedSearchActivity.sellelioAdapters by their display name, so these tests share the same
 * provider objects the app uses. Every test starts the server first. Tests that stop the server
 * restart it in a finally block, so later steps and tests still find it running.
 */
package sellelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import mediathek.MediathekServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sellelio.downloader.channel.ChannelIOException;
import sellelio.downloader.channel.ChannelProvider;
import sellelio.downloader.channel.ContentException;
import sellelio.downloader.channel.Quality;
import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.SortOrder;
import sellelio.downloader.channel.VideoItem;

/** The channel families against the mediathek stand-in, as ExtendedSearchActivity creates them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * The key order every loaded videoUrls must have, lowest quality first. The tests compare it
     * with the LinkedHashMap's key order, so a missing quality, an extra one or a wrong order all
     * fail.
     */
    static final List<Quality> ALL = Arrays.asList(Quality.Low, Quality.Medium, Quality.High, Quality.VeryHigh);

    @Before
    public void startServer() throws Exception {
        MediathekServer.start();
    }

    /**
     * Map lookup by display name, so a name that is not a key returns null and the caller fails
     * with a NullPointerException.
     */
    static ChannelProvider channel(String name) {
        return ExtendedSearchActivity.sellelioAdapters.get(name);
    }

    /**
     * Only the search text is set; sort order and dates keep their defaults, which the results of
     * latest() are compared against.
     */
    static SearchRequest request(String text) {
        SearchRequest request = new SearchRequest();
        request.searchText = text;
        return request;
    }

    /**
     * Takes the first search hit and fills it in place, details first, then stream URLs. The same
     * object is returned, so the assertions read what both calls wrote.
     */
    static VideoItem loaded(String channelName, String query) throws Exception {
        VideoItem item = channel(channelName).search(request(query)).get(0);
        item.channel.loadDetails(item);
        item.channel.loadVideoUrls(item);
        return item;
    }

    /**
     * %tF prints yyyy-MM-dd, so only the day is compared; for example, GregorianCalendar(2018,
     * MARCH, 4) gives "2018-03-04", whatever its time of day.
     */
    static void assertDay(String expected, Calendar date) {
        assertEquals(expected, String.format("%tF", date));
    }

    @Test
    public void ardVideoIsFilled() throws Exception {
        VideoItem item = loaded("ARD Das Erste", "Tatort Nacht");
        assertEquals("Tatort: Die Berliner Nacht", item.title);
        assertEquals("Tatort", item.category);
        assertEquals("Zwei Kommissare ermitteln eine Nacht lang in Berlin.", item.description);
        assertEquals("Das Erste", item.broadcaster);
        assertDay("2018-03-04", item.broadcastDate);
        // Seconds: 5340 s is 89 minutes, which the list screen shows as "1:29:00 h".
        assertEquals(5340, item.duration);
        assertTrue(item.listPreviewUrl.endsWith(".png"));
        assertEquals(2, item.relatedVideos.size());
        assertEquals("Tatort: Schnee über Berlin", item.relatedVideos.get(0).title);
        // keySet().toArray() keeps insertion order, so this checks both which qualities are
        // present and their order.
        assertEquals(ALL, Arrays.asList(item.videoUrls.keySet().toArray()));
        assertTrue(item.videoUrls.get(Quality.High).endsWith(".mp4"));
    }

    @Test
    public void arteVideoIsFilled() throws Exception {
        VideoItem item = loaded("arte (Deutsch)", "1945");
        assertEquals("Berlin 1945", item.title);
        assertEquals("Geschichte", item.category);
        assertEquals("Die letzten Kriegstage in Berlin.", item.description);
        assertEquals("ARTE G.E.I.E.", item.broadcaster);
        assertDay("2018-02-10", item.broadcastDate);
        // 3200 s is 53 min 20 s.
        assertEquals(3200, item.duration);
        assertTrue(item.listPreviewUrl.endsWith("400.png"));
        assertTrue(item.detailsPreviewUrl.endsWith("1920.png"));
        assertEquals("Berlin, Stadt der Mauer", item.relatedVideos.get(0).title);
        // the player lists the streams highest first; arte sorts them lowest first
        assertEquals(ALL, Arrays.asList(item.videoUrls.keySet().toArray()));
    }

    @Test
    public void zdfVideoIsFilled() throws Exception {
        VideoItem item = loaded("ZDF Das Zweite", "Wikinger Spuren");
        assertEquals("Terra X: Die Wikinger in Berlin", item.title);
        assertEquals("Terra X | ZDF", item.category);
        assertEquals("Die Spuren der Wikinger bis nach Berlin.", item.description);
        assertEquals("ZDF 2018", item.broadcaster);
        assertDay("2018-03-04", item.broadcastDate);
        // 2580 s is 43 minutes.
        assertEquals(2580, item.duration);
        assertTrue(item.listPreviewUrl.endsWith("small.png"));
        assertTrue(item.detailsPreviewUrl.endsWith("large.png"));
        assertEquals(2, item.relatedVideos.size());
        assertEquals(ALL, Arrays.asList(item.videoUrls.keySet().toArray()));
    }

    @Test
    public void orfVideoIsFilled() throws Exception {
        // These fields are checked before any load, so they must come from the search result
        // itself.
        VideoItem item = channel("ORF Österreichischer Rundfunk").search(request("Hauptstädte")).get(0);
        assertEquals("Wien und Berlin", item.title);
        assertEquals("Zwei Hauptstädte im Gespräch, Wien und Berlin.", item.description);
        assertDay("2018-03-02", item.broadcastDate);
        assertTrue(item.listPreviewUrl.endsWith(".png"));
        item.channel.loadDetails(item);
        item.channel.loadVideoUrls(item);
        // Duration and the large preview are checked only after both loads, because the search
        // result need not carry them.
        assertEquals(1800, item.duration);
        assertTrue(item.detailsPreviewUrl.endsWith("large.png"));
        assertEquals(ALL, Arrays.asList(item.videoUrls.keySet().toArray()));
    }

    @Test
    public void everyChannelFindsItsOwnVideos() throws Exception {
        // Every registered channel must find something for "Berlin". Each hit must point back to
        // the very provider that found it (== compares identity), and title and url must not be
        // the empty default.
        for (Map.Entry<String, ChannelProvider> entry : ExtendedSearchActivity.sellelioAdapters.entrySet()) {
            List<VideoItem> found = entry.getValue().search(request("Berlin"));
            assertFalse(entry.getKey(), found.isEmpty());
            for (VideoItem item : found) {
                assertTrue(entry.getKey(), item.channel == entry.getValue());
                assertFalse(item.title.isEmpty() || item.url.isEmpty());
            }
        }
    }

    @Test
    public void theSameRequestPagesOnToAnEmptyList() throws Exception {
        // Each row holds the channel name, then the expected size of each page; the call after the
        // last page must return an empty list. Example: {"ARD Das Erste", "3", "2"} expects 3
        // hits, then 2, then 0.
        String[][] cases = {{"ARD Das Erste", "3", "2"}, {"ZDF Das Zweite", "3", "1"},
                {"ORF Österreichischer Rundfunk", "3", "1"}, {"arte (Deutsch)", "2"}};
        for (String[] c : cases) {
            // One SearchRequest serves every call of a case, so each repeated search goes on to
            // the next page. The ZDF case searches "Wikinger", the others "Berlin".
            SearchRequest request = request(c[0].startsWith("ZDF") ? "Wikinger" : "Berlin");
            // The loop starts at 1 because c[0] is the name, so a row of length n checks n-1
            // pages.
            for (int page = 1; page < c.length; page++)
                assertEquals(c[0] + " page " + page, Integer.parseInt(c[page]), channel(c[0]).search(request).size());
            assertEquals(c[0], 0, channel(c[0]).search(request).size());
        }
    }

    /**
     * A fromYear of 0 means no date range. Otherwise the range runs from the 1st of fromMonth to
     * the 28th of toMonth; the 28th exists in every month. Months are Calendar's zero-based
     * constants. Example: 2018, JANUARY, 2018, FEBRUARY gives 2018-01-01 to 2018-02-28.
     */
    static SearchRequest latest(String text, int fromYear, int fromMonth, int toYear, int toMonth) {
        SearchRequest request = request(text);
        request.sortOrder = SortOrder.Latest;
        if (fromYear > 0) {
            request.startDate = new GregorianCalendar(fromYear, fromMonth, 1);
            request.endDate = new GregorianCalendar(toYear, toMonth, 28);
        }
        return request;
    }

    @Test
    public void sortOrderAndDateRangeChangeTheResult() throws Exception {
        ChannelProvider zdf = channel("ZDF Das Zweite"), ard = channel("ARD Das Erste");
        assertTitles(zdf.search(latest("Wikinger", 0, 0, 0, 0)), "Terra X: Die Wikinger in Berlin",
                "Wikinger: Krieger aus dem Norden", "Terra X: Das Erbe der Wikinger");
        // "Die Wikinger in Berlin" is dated 2018-03-04 (see zdfVideoIsFilled), so the range ending
        // 2018-02-28 drops it and keeps the other two in the same order.
        assertTitles(zdf.search(latest("Wikinger", 2018, Calendar.JANUARY, 2018, Calendar.FEBRUARY)),
                "Wikinger: Krieger aus dem Norden", "Terra X: Das Erbe der Wikinger");
        // Without a sort order or range, "Die Berliner Nacht" comes first. With the range ending
        // 2018-01-28 it drops out, since it is dated 2018-03-04.
        assertEquals("Tatort: Die Berliner Nacht", ard.search(request("Berliner")).get(0).title);
        assertTitles(ard.search(latest("Berliner", 2017, Calendar.JANUARY, 2018, Calendar.JANUARY)),
                "Tatort: Schnee über Berlin", "Tatort: Der Berliner Zeuge");
    }

    /**
     * Compares the titles in order and in number, so an extra, missing or reordered hit fails.
     */
    static void assertTitles(List<VideoItem> items, String... titles) {
        String[] found = new String[items.size()];
        for (int i = 0; i < found.length; i++)
            found[i] = items.get(i).title;
        assertEquals(Arrays.asList(titles), Arrays.asList(found));
    }

    @Test
    public void pageWithoutPlayerDataIsAContentFailure() throws Exception {
        // Each row pairs a channel with a query whose first hit leads to a page without player
        // data.
        String[][] cases = {{"ARD Das Erste", "Mai"}, {"arte (Deutsch)", "Mauer"}, {"ZDF Das Zweite", "Erbe"},
                {"ORF Österreichischer Rundfunk", "Notizen"}};
        for (String[] c : cases) {
            VideoItem item = channel(c[0]).search(request(c[1])).get(0);
            try {
                item.channel.loadDetails(item);
                item.channel.loadVideoUrls(item);
                // fail throws an AssertionError, which the ContentException catch does not take,
                // so a channel that loads without error fails the test with its name.
                fail(c[0]);
            } catch (ContentException e) {
                // Whichever of the two loads throws, the item must be marked as failed for good.
                assertTrue(c[0], item.detailsFailed);
            }
        }
    }

    @Test
    public void stoppedServerIsAConnectionFailureAndTheItemStaysLoadable() throws Exception {
        VideoItem item = channel("ARD Das Erste").search(request("Tatort Nacht")).get(0);
        MediathekServer.stop();
        try {
            item.channel.loadDetails(item);
            fail();
        } catch (ChannelIOException e) {
            // A connection failure must leave all three flags false, so the same item can be
            // loaded again.
            assertFalse(item.detailsLoaded || item.detailsFailed || item.loadingDetails);
        } finally {
            MediathekServer.start();
        }
        // After the restart, the same item object loads normally.
        item.channel.loadDetails(item);
        assertTrue(item.detailsLoaded);
    }
}
