/*
 * Finds videos through a site's search page, then enriches each VideoItem in two steps that share
 * state on the item. search scrapes result links and stores the next page URL per request.
 * loadDetails scrapes the item page's meta tags, related videos and player data, keeping the
 * player's content URL and API token on the item. loadVideoUrls then calls the API with that
 * token, follows a stream template to a list of MP4 tracks and fills videoUrls by quality, so it
 * needs a successful loadDetails first. Flags on the item skip a step already done, in progress
 * or, for loadDetails, failed.
 */
package sellelio.downloader.channel;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ZdfChannel extends BaseChannel implements Serializable {

    /**
     * The first pattern reads the offset as a zone, so a publication date with any offset gives
     * its instant; the second, with +02:00 as literal text, is only its fallback.
     */
    private static final SimpleDateFormat isoDateWithOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final SimpleDateFormat isoDatePlus2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+02:00");
    /**
     * Formats the request dates as year-month-day for the search URL's from and to parameters.
     */
    private static final SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Sent as the sender parameter of every search URL built by this instance.
     */
    private final String sender;

    /**
     * Package-private, so only this package creates instances; name goes to BaseChannel and sender
     * into each search URL.
     */
    ZdfChannel(String sender, String name) {
        super(name);
        this.sender = sender;
    }

    /**
     * Declares no exception itself, so every Throwable, ContentException included, leaves
     * through sneakyThrow unchanged.
     */
    @Override
    public List<VideoItem> search(SearchRequest request) {
        try {
            List<VideoItem> results = new ArrayList<VideoItem>();
            String url = getSearchUrl(request);
            String nextSearchUrl;
            if (url == null) {
                // Default leaves sortBy empty, so the URL still carries the parameter, just
                // without a value.
                String sortBy = "";
                switch (request.sortOrder) {
                    case Default:
                        break;
                    case Relevance:
                        sortBy = "relevance";
                        break;
                    case Latest:
                        sortBy = "date";
                        break;
                }
                String startDate = "";
                String endDate = "";
                // Dates apply only when both are set; with either missing, from and to stay empty.
                // Each becomes year-month-day plus the URL-encoded midnight UTC suffix, so its
                // colons reach the URL as %3A.
                if (request.startDate != null && request.endDate != null) {
                    startDate = isoDate.format(request.startDate.getTime()) + URLEncoder.encode("T00:00:00.000Z", "UTF-8");
                    endDate = isoDate.format(request.endDate.getTime()) + URLEncoder.encode("T00:00:00.000Z", "UTF-8");

                }
                // Each query is URL-encoded as UTF-8; page 2 is queued because this first URL
                // carries no page parameter.
                url = "https://www.zdf.de/suche?q=" + URLEncoder.encode(request.searchText, "UTF-8") +
                        "&from=" + startDate + "&to=" + endDate + "&sender=" + sender + "&attrs=&sortBy=" + sortBy;
                nextSearchUrl = url + "&page=2";
            } else {
                // A stored URL always ends in its page number. For example, "...&page=2" is fetched
                // now and "...&page=3" is stored for the next call.
                int pageStart = url.lastIndexOf('=') + 1;
                // A tail that is not a number makes parseInt throw NumberFormatException, which
                // leaves through sneakyThrow unwrapped.
                int page = Integer.parseInt(url.substring(pageStart, url.length()));
                nextSearchUrl = url.substring(0, pageStart) + (page + 1);
            }
            try {
                // Fetch failures become ChannelIOException, while the ContentException from the
                // parsing block is rethrown as is so this wrapping skips it.
                Document doc = Jsoup.connect(url).get();
                try {
                    // Each result anchor yields only title and link; description, dates and
                    // previews wait for loadDetails. No matching anchors gives an empty list, not
                    // an error.
                    Elements items = doc.select("a[class=teaser-title-link m-clickarea-action js-track-click]");
                    for (Element item : items) {
                        VideoItem videoItem = new VideoItem();
                        videoItem.title = item.attr("title");
                        videoItem.url = item.attr("href");
                        videoItem.channel = this;
                        // Site-relative links are made absolute so loadDetails can pass them
                        // straight to Jsoup.connect.
                        if (videoItem.url.startsWith("/"))
                            videoItem.url = "https://www.zdf.de" + videoItem.url;
                        results.add(videoItem);
                    }
                } catch (Exception ex) {
                    throw new ContentException();
                }
            } catch (ContentException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ChannelIOException(ex);
            }
            // Stored only after the page was fetched and parsed, so a failed call leaves the same
            // page to be requested next time.
            storeSearchUrl(request, nextSearchUrl);
            return results;
        } catch (Throwable t) {
            // this method declares no exception, so it is rethrown unchecked
            throw sneakyThrow(t);
        }
    }

    @Override
    public void loadDetails(VideoItem item) throws ChannelIOException, ContentException {
        // Skips items already loaded, being loaded or marked failed; this class never clears
        // detailsFailed, so a content failure is not retried here.
        if (!item.detailsLoaded && !item.loadingDetails && !item.detailsFailed) {
            item.loadingDetails = true;
            try {
                Document doc = Jsoup.connect(item.url).get();
                try {
                    // A title from search is kept and only an empty one is replaced by og:title; a
                    // missing title or description ends the load with ContentException.
                    if (item.title.isEmpty())
                        item.title = doc.select("meta[property=og:title]").get(0).attr("content");
                    item.description = doc.select("meta[property=og:description]").get(0).attr("content");
                    item.broadcaster = "ZDF";
                } catch (Exception ex) {
                    throw new ContentException();
                }
                // Category, both preview images and the publication date are optional: each sits
                // in its own try and stays unset when absent.
                try {
                    Element cat = doc.select("h2[class=item-title teaser-title]").get(0);

                    // Joins the first category span and the first brand span with " | ".
                    item.category = cat.select("span[class=teaser-cat-category]").get(0).text() + " | " +
                            cat.select("span[class=teaser-cat-brand]").get(0).text();
                } catch (Exception ignored) {
                }
                try {
                    item.detailsPreviewUrl = doc.select("meta[property=og:image]").get(0).attr("content");
                } catch (Exception ignored) {
                }
                try {
                    item.listPreviewUrl = doc.select("meta[itemprop=image thumbnailUrl]").get(0).attr("content");
                } catch (Exception ignored) {
                }
                try {
                    // The player element's JSON attribute supplies the content URL and API token
                    // that loadVideoUrls needs, so without it the load fails with
                    // ContentException.
                    JSONObject playerdata = new JSONObject(doc.select("div[data-module=zdfplayer]").get(0).attr("data-zdfplayer-jsb"));
                    item.dataUrl = playerdata.getString("content");
                    item.apiToken = playerdata.getString("apiToken");
                } catch (Exception ex) {
                    throw new ContentException();
                }
                try {
                    try {
                        // Tries the offset pattern first, then +02:00. If both fail, the date and
                        // the year suffix are skipped.
                        item.broadcastDate.setTime(isoDateWithOffset.parse(doc.select("meta[name=zdf:publicationDate]").get(0).attr("content")));
                    } catch (Exception ex1) {
                        item.broadcastDate.setTime(isoDatePlus2.parse(doc.select("meta[name=zdf:publicationDate]").get(0).attr("content")));
                    }
                    // Runs only when a date was parsed, appending a space and the calendar year to
                    // the broadcaster.
                    item.broadcaster += " " + item.broadcastDate.get(Calendar.YEAR);
                } catch (Exception ignored) {
                }
                List<VideoItem> related = new ArrayList<>();
                Elements rel = doc.select("article[data-video=true]");
                for (Element r : rel) {
                    try {
                        VideoItem relitem = new VideoItem();
                        relitem.channel = this;
                        // Elements.text joins the text of all anchors in the article, while attr
                        // takes the href of the first anchor that has one.
                        relitem.title = r.select("a").text();
                        relitem.category = r.select("span[itemprop=genre]").text();
                        relitem.description = r.select("span[itemprop=description]").text();
                        relitem.url = r.select("a").attr("href");
                        if (relitem.url.startsWith("/")) relitem.url = "https://www.zdf.de" + relitem.url;
                        related.add(relitem);
                    } catch (Exception ignored) {
                    }
                }
                item.relatedVideos = related;
                // The log line masks the token, showing only whether one exists.
                System.out.println("Title: " + item.title
                        + ", Description: " + item.description
                        + ", Duration: " + item.duration
                        + ", Small Preview Image URL: " + item.listPreviewUrl
                        + ", Large Preview Image URL: " + item.detailsPreviewUrl
                        + ", Broadcast Date: " + item.broadcastDate
                        + ", Data URL: " + item.dataUrl
                        + ", API Token: " + (item.apiToken == null ? null : "***"));
                // Set last, so any earlier ContentException leaves detailsLoaded false.
                item.detailsLoaded = true;
            } catch (ContentException ex) {
                // A content failure is final for this item, because the guard above skips items
                // with detailsFailed.
                item.detailsFailed = true;
                throw ex;
            } catch (Exception ex) {
                // An I/O failure leaves the item retryable: detailsFailed stays false and
                // loadingDetails is cleared in finally.
                item.detailsLoaded = false;
                throw new ChannelIOException(ex);
            } finally {
                item.loadingDetails = false;
            }
        }
    }

    @Override
    public void loadVideoUrls(VideoItem item) throws ChannelIOException, ContentException {
        LinkedHashMap<Quality, String> videoUrls = new LinkedHashMap<>();
        // Unlike loadDetails, this guard ignores detailsFailed, so a flagged item is fetched again.
        if (!item.videoUrlsLoaded && !item.loadingVideoUrls) {
            item.loadingVideoUrls = true;
            try {
                // dataUrl and apiToken come from loadDetails; if it has not filled them, opening
                // the connection fails and the call ends in ChannelIOException.
                HttpURLConnection con = (HttpURLConnection) new URL(item.dataUrl).openConnection();
                // Both API requests send the token as a bearer value in the Api-Auth header; an
                // HTTP error status makes getInputStream throw, which becomes ChannelIOException.
                con.setRequestProperty("Api-Auth", "Bearer " + item.apiToken);
                String jsonString;
                try (InputStream in = con.getInputStream()) {
                    jsonString = IOUtils.toString(in, "UTF-8");
                }
                JSONObject json = new JSONObject(jsonString);
                try {
                    // The lead paragraph, when present, overwrites the description scraped by
                    // loadDetails; a missing key is ignored, as is a missing duration below.
                    item.description = json.getString("leadParagraph");
                } catch (JSONException ignored) {
                }
                // These lookups are required: a missing key throws JSONException, which marks
                // detailsFailed and ends in ContentException.
                JSONObject details = json.getJSONObject("mainVideoContent").getJSONObject("http://zdf.de/rels/target");
                try {
                    item.duration = details.getInt("duration");
                } catch (JSONException ignored) {
                }
                // The template path is appended to the API host and its {playerId} placeholder
                // filled in before the second request.
                String urlString = "https://api.zdf.de" + details.getString("http://zdf.de/rels/streams/ptmd-template");
                urlString = urlString.replace("{playerId}", "ngplayer_2_3");

                con = (HttpURLConnection) new URL(urlString).openConnection();
                con.setRequestProperty("Api-Auth", "Bearer " + item.apiToken);
                try (InputStream in = con.getInputStream()) {
                    jsonString = IOUtils.toString(in, "UTF-8");
                }
                // suffixPattern finds the bitrate and profile suffix; everything before it is the
                // shared file name prefix.
                Pattern suffixPattern = Pattern.compile("_\\d{3,4}k_p\\d{1,2}v13\\.mp4$");
                Pattern mp4Pattern = Pattern.compile("\\.mp4$");
                // Stays empty when no track matches suffixPattern, and then only URLs met during
                // the scan are kept.
                String prefix = "";
                // Any JSONException while walking the stream list, an unparsable response
                // included, is swallowed and keeps whatever URLs were collected so far instead of
                // failing the load.
                try {
                    JSONArray priolist = new JSONObject(jsonString).getJSONArray("priorityList");
                    // Walks priorityList, formitaeten, qualities and audio tracks in that order,
                    // so the first suffix match in that order supplies the prefix and the labelled
                    // break ends all four loops.
                    outer:
                    for (int i = 0; i < priolist.length(); i++) {
                        JSONArray formlist = priolist.getJSONObject(i).getJSONArray("formitaeten");
                        for (int j = 0; j < formlist.length(); j++) {
                            JSONArray qualities = formlist.getJSONObject(j).getJSONArray("qualities");
                            for (int k = 0; k < qualities.length(); k++) {
                                JSONArray tracks = qualities.getJSONObject(k).getJSONObject("audio").getJSONArray("tracks");
                                // Labels other than the four known ones stay Default; such tracks
                                // are not stored, though they can still supply the prefix.
                                Quality quality = Quality.Default;
                                switch (qualities.getJSONObject(k).getString("quality")) {
                                    case "low":
                                        quality = Quality.Low;
                                        break;
                                    case "med":
                                        quality = Quality.Medium;
                                        break;
                                    case "high":
                                        quality = Quality.High;
                                        break;
                                    case "veryhigh":
                                        quality = Quality.VeryHigh;
                                        break;
                                }

                                for (int l = 0; l < tracks.length(); l++) {
                                    String mp4url = tracks.getJSONObject(l).getString("uri");
                                    Matcher mp4Matcher = mp4Pattern.matcher(mp4url);
                                    // Only URIs ending in .mp4 count, and a later track with the
                                    // same known quality overwrites the earlier URL.
                                    if (mp4Matcher.find()) {
                                        // Add to map
                                        if (quality != Quality.Default) videoUrls.put(quality, mp4url);
                                        Matcher suffixMatcher = suffixPattern.matcher(mp4url);
                                        if (suffixMatcher.find()) {
                                            System.out.println(mp4url);
                                            // For example, "x/clip_776k_p11v13.mp4" yields the
                                            // prefix "x/clip".
                                            prefix = mp4url.substring(0, suffixMatcher.start());
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
                if (!prefix.isEmpty()) {
                    // the remaining quality levels share the matched file name prefix
                    videoUrls.put(Quality.Low, prefix + "_476k_p9v13.mp4");
                    videoUrls.put(Quality.Medium, prefix + "_1496k_p13v13.mp4");
                    videoUrls.put(Quality.High, prefix + "_2328k_p35v13.mp4");
                    videoUrls.put(Quality.VeryHigh, prefix + "_3296k_p15v13.mp4");
                }
            } catch (JSONException ex) {
                // Reached only for JSON errors outside the stream-list walk, such as an unparsable
                // first response or an absent mainVideoContent.
                item.detailsFailed = true;
                throw new ContentException();
            } catch (Exception ex) {
                throw new ChannelIOException(ex);
            } finally {
                item.loadingVideoUrls = false;
            }

            // Assigned only after both requests succeed; sortStreamsByQuality then runs on the
            // stored map before the item is marked loaded.
            item.videoUrls = videoUrls;
            sortStreamsByQuality(item);
            item.videoUrlsLoaded = true;
        }
    }

    /**
     * The cast to T is unchecked and erased, so the Throwable is rethrown unchanged; at the call
     * site T is inferred as RuntimeException, which lets search throw checked exceptions without
     * declaring them, and the return type only allows writing throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
