/*
 * Scrapes a video site's HTML search results with Jsoup into VideoItems whose title, description,
 * link, date and list preview come straight from each result. Paging goes through getSearchUrl and
 * storeSearchUrl, keyed by the request, so repeated calls with one request walk through successive
 * pages. loadDetails only sets its flag, since search already filled the item. loadVideoUrls later
 * fetches the item's page and reads its embedded playlist JSON for the duration, the large preview
 * and one MP4 URL per quality.
 */
package sellelio.downloader.channel;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OrfChannel extends BaseChannel implements Serializable {

    private static final SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public OrfChannel() {
        super("ORF");
    }

    @Override
    public List<VideoItem> search(SearchRequest request) throws UnsupportedEncodingException, ChannelIOException, ContentException {
        List<VideoItem> results = new ArrayList<VideoItem>();
        String url = getSearchUrl(request);
        String nextSearchUrl;
        // A first search URL-encodes the query as UTF-8 and queues page 2.
        if (url == null) {
            url = "http://tvthek.orf.at/search?q=" + URLEncoder.encode(request.searchText, "UTF-8");
            nextSearchUrl = url + "&page=2";
        } else {
            // Same paging as ZdfChannel: the stored URL ends in its page number, which is read here
            // and incremented.
            int pageStart = url.lastIndexOf('=') + 1;
            // For example, a stored URL ending in page=9 is fetched and one ending in page=10 is
            // stored; a non-numeric tail makes parseInt throw, unwrapped.
            int page = Integer.parseInt(url.substring(pageStart, url.length()));
            nextSearchUrl = url.substring(0, pageStart) + (page + 1);
        }
        Document doc;
        try {
            doc = Jsoup.connect(url).get();
        } catch (Exception ex) {
            throw new ChannelIOException(ex);
        }
        // Stored after the fetch but before parsing, so a page that ends in ContentException still
        // moves the next call on by one page.
        storeSearchUrl(request, nextSearchUrl);
        // An item that fails to parse is skipped; a page without the results container is a
        // content error.
        try {
            // get(0) on a page without the results container throws IndexOutOfBoundsException,
            // which the catch below turns into ContentException.
            Elements items = doc.select("div[class=js_extra_content search_results single_line_view]").get(0).select("article[class=item]");
            for (Element item : items) {
                // Any missing element or unparsable date throws here and drops just this item.
                try {
                    VideoItem videoItem = new VideoItem();
                    videoItem.title = item.select("h4[class=item_title]").get(0).text();
                    videoItem.description = item.select("div[class=item_description]").get(0).text();
                    videoItem.url = item.select("a").get(0).attr("href");
                    // The second comma-separated piece of the time text, trimmed, is parsed as
                    // day.month.year; text without a comma throws and drops the item.
                    videoItem.broadcastDate.setTime(germanDateFormat.parse(item.select("time[class=meta meta_date]").get(0).text().split(",")[1].trim()));
                    // Elements.attr yields an empty string when no img has a src, so such results
                    // are still kept.
                    videoItem.listPreviewUrl = item.select("img").attr("src");
                    videoItem.broadcaster = "\u00d6sterreichischer Rundfunk";
                    videoItem.channel = this;
                    results.add(videoItem);
                } catch (Exception ignored) {
                    // Ignore ill-formatted search results
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new ContentException();
        }
        return results;
    }

    /**
     * Duration and the large preview come only from loadVideoUrls.
     */
    @Override
    public void loadDetails(VideoItem item) {
        item.detailsLoaded = true; // skip, all stuff is loaded
    }

    @Override
    public void loadVideoUrls(VideoItem item) throws ChannelIOException, ContentException {
        LinkedHashMap<Quality, String> videoUrls = new LinkedHashMap<>();
        // detailsFailed is not checked, so an item flagged by an earlier content error is fetched
        // again.
        if (!item.videoUrlsLoaded && !item.loadingVideoUrls) {
            item.loadingVideoUrls = true;
            try {
                Document doc = Jsoup.connect(item.url).get();
                String link = Jsoup.parse(doc.select("div[class=jsb_ jsb_VideoPlayList]").get(0).attr("data-jsb")).text();
                System.out.println(link);
                JSONObject json = new JSONObject(link);
                json = json.getJSONObject("playlist");
                JSONArray videos = json.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
                    json = videos.getJSONObject(i);
                    // Only the first entry with an equal title is used; with no match the item
                    // ends up marked loaded with an empty map.
                    if (item.title.equals(json.getString("title"))) {
                        // Integer division truncates, for example 90500 becomes 90.
                        item.duration = json.getLong("duration") / 1000L;
                        item.detailsPreviewUrl = json.getString("preview_image_url");
                        JSONArray sources = json.getJSONArray("sources");
                        for (int j = 0; j < sources.length(); j++) {
                            json = sources.getJSONObject(j);
                            if (json.getString("protocol").equals("http") && json.getString("delivery").equals("progressive") && json.getString("type").equals("video/mp4")) {
                                // Unknown labels stay Default, and a later source with the same
                                // quality replaces the earlier URL.
                                Quality quality = Quality.Default;
                                switch (json.getString("quality_string")) {
                                    case "niedrig":
                                        quality = Quality.Low;
                                        break;
                                    case "mittel":
                                        quality = Quality.Medium;
                                        break;
                                    case "hoch":
                                        quality = Quality.High;
                                        break;
                                    case "sehr hoch (HD)":
                                        quality = Quality.VeryHigh;
                                        break;
                                }
                                videoUrls.put(quality, json.getString("src"));
                            }
                        }
                        break;
                    }
                }
            } catch (JSONException | IndexOutOfBoundsException ex) {
                // Missing JSON keys or page elements mark detailsFailed and give ContentException;
                // other failures, the fetch included, give ChannelIOException without the flag.
                item.detailsFailed = true;
                throw new ContentException();
            } catch (Exception ex) {
                throw new ChannelIOException(ex);
            } finally {
                item.loadingVideoUrls = false;
            }
            // Reached only after success, so a failed load keeps the old videoUrls and a false
            // videoUrlsLoaded.
            item.videoUrls = videoUrls;
            item.videoUrlsLoaded = true;
        }
    }

}
