package sellelio.downloader.channel;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** Provides access to videos on German ARD channels. */
@SuppressWarnings("serial")
public class ArdBaseChannel extends BaseChannel {
	
	/**
	 * The short format writes day and month without leading zeros for the from/to parameters. The
	 * ISO format reads uploadDate with no zone field.
	 */
	private static final SimpleDateFormat
			isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),
			shortDateFormat = new SimpleDateFormat("d.M.yyyy");
	
	private final String senderParam;
	private final String baseUrl;
	
	/**
	 * An empty baseUrl makes search use the default ARD search address.
	 */
	ArdBaseChannel(String senderParam, String channelName) {
		this("", senderParam, channelName);
	}
	
	/**
	 * A non-empty baseUrl must already contain a query string, because every parameter is appended
	 * with "&".
	 */
	ArdBaseChannel(String baseUrl, String senderParam, String channelName) {
		super(channelName);
		this.senderParam = senderParam;
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Paging is keyed by the SearchRequest object. It has no equals or hashCode, so the same
	 * instance must be passed again to get the next page.
	 */
	@Override
	public List<VideoItem> search(SearchRequest searchRequest)
			throws UnsupportedEncodingException, ChannelIOException {
		
		ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();

		// Check if this is a new search or a continued search request, and
		// build the query URL accordingly
		String searchQueryUrl = getSearchUrl(searchRequest);
		String nextSearchQueryUrl;
		if (searchQueryUrl == null) {
			// The website uses different string for sort orders
			String sortOrderString = "";
			// Sort orders other than Relevance and Latest send an empty "sort=" value.
			switch (searchRequest.sortOrder) {
			case Relevance: sortOrderString = "score"; break;
			case Latest: sortOrderString = "date"; break;
			default: break;
			}
			
			// Restrict the search to a date range only if both dates are given
			String fromDateString = "";
			String toDateString = "";
			// If only one of the two dates is set, it is ignored and no date range is sent.
			if (searchRequest.startDate != null && searchRequest.endDate != null) {
				fromDateString = shortDateFormat.format(searchRequest.startDate.getTime());
				toDateString = shortDateFormat.format(searchRequest.endDate.getTime());
			}
			
			String baseQueryUrl = baseUrl.isEmpty()
					? "http://classic.ardmediathek.de/tv/suche?source=tv"
					: baseUrl;
			searchQueryUrl = baseQueryUrl
					+ "&sort=" + sortOrderString
					+ "&searchText=" + URLEncoder.encode(searchRequest.searchText, "UTF-8")
					+ "&playtime=all&words=and&from=" + fromDateString + "&to=" + toDateString;
			// With an empty senderParam no sender filter is added and all channels are searched.
			if (!senderParam.isEmpty())
				searchQueryUrl += "&sender=sel&" + senderParam + "=";
			System.out.println("Query URL: " + searchQueryUrl);
			// This call fetches page 1, so the continuation starts at page 2.
			nextSearchQueryUrl = searchQueryUrl + "&mresults=page.2";
			
		}
		else {
			// The number after the last '.' of the stored URL is read as the page number. For
			// example, "...page.2" fetches page 2 and stores "...page.3".
			int pageNumberStart = searchQueryUrl.lastIndexOf('.') + 1;
			int lastPageNumber = Integer.parseInt(
					searchQueryUrl.substring(pageNumberStart, searchQueryUrl.length()));
			nextSearchQueryUrl = searchQueryUrl.substring(0, pageNumberStart)
					+ (lastPageNumber + 1);
		}
		
		Document document = null;
		try {
			document = Jsoup.connect(searchQueryUrl).get();
			
			Elements videoElements = document.select("div[class=textWrapper]");
			for (Element videoElement : videoElements) {
				try {
					VideoItem videoItem = new VideoItem();
					videoItem.channel = this;
					// A missing link, headline or dachzeile throws IndexOutOfBoundsException,
					// which skips only this result.
					Element videoLinkElement = videoElement.select("a").get(0);
					
					videoItem.url = "http://classic.ardmediathek.de" + videoLinkElement.attr("href");
					videoItem.title = videoLinkElement.select("h4[class=headline]").get(0).text();
					videoItem.category = videoLinkElement.select("p[class=dachzeile]").get(0).text();
					
					if (!videoItem.title.isEmpty() && !videoItem.url.isEmpty())
						videoItems.add(videoItem);
				}
				catch (IndexOutOfBoundsException e) {
					// Ignore ill-formatted search results
				}
			}
		}
		catch(Exception e) {
			// Any network or parsing failure outside the per-item catch ends the whole page.
			throw new ChannelIOException(e);
		}
		// Stored only after a successful fetch, so a failed page is fetched again by the next call.
		storeSearchUrl(searchRequest, nextSearchQueryUrl);
		
		return videoItems;
	}
	
	@Override
	public void loadDetails(VideoItem videoItem) throws ChannelIOException, ContentException {
		
		// A failure is sticky: once detailsFailed is set, later calls return without retrying.
		if (videoItem.detailsLoaded
				|| videoItem.loadingDetails
				|| videoItem.detailsFailed)
				return;
		
		try {
			// The flag is set inside the try, so the finally block clears it on every exit path.
			videoItem.loadingDetails = true;
			
			// Download the page and navigate the DOM to get the details
			Document document = Jsoup.connect(videoItem.url).get();
			// Each field has its own try, so a missing field leaves only that field unchanged.
			try {
				// Description
				videoItem.description = document.select("p[itemprop=description]").get(0).text();
			}
			catch(Exception e) {
				// Ignore missing details
			}
			try {
				// Producer
				videoItem.broadcaster = document.select("meta[itemprop=productionCompany]").get(0)
						.attr("content");
			}
			catch(Exception e) {
				// Ignore missing details
			}
			try {
				// Duration
				String duration = document.select("meta[itemprop=duration]").get(0)
						.attr("content");
				// Expects "H:M:S". For example, "1:02:03" gives 3 + 2*60 + 1*3600 = 3723. With
				// fewer than three fields it throws and duration is not changed.
				String[] durationFields = duration.split(":");
				videoItem.duration = Integer.parseInt(durationFields[2])
						+ Integer.parseInt(durationFields[1]) * 60
						+ Integer.parseInt(durationFields[0]) * 3600;
			}
			catch(Exception e) {
				// Ignore missing details
			}
			try {
				// Topic
				videoItem.category = document.select("p[class=dachzeile]").get(0).text();
			}
			catch(Exception e) {
				// Ignore missing details
			}
			try {
				// Date
				videoItem.broadcastDate = new GregorianCalendar();
				videoItem.broadcastDate.setTime(
						isoDateFormat.parse(document.select("meta[itemprop=uploadDate]")
								.get(0).attr("content")));
			}
			catch(Exception e) {
				// Ignore missing details
			}
			try {
				// Thumbnail image URL
				videoItem.listPreviewUrl = document.select("meta[itemprop=thumbnailURL]").get(0)
						.attr("content");
			}
			catch(Exception e) {
				// Ignore missing details
			}
			// This is the only required field. Its failure becomes a ContentException and marks
			// the item as failed.
			try {
				// Media URL
				String mediaUrlJsonString = document.select("div[data-ctrl-player]")
						.attr("data-ctrl-player");
				org.json.JSONObject mediaUrlJson = new org.json.JSONObject(mediaUrlJsonString);
				String mediaPartialUrl = mediaUrlJson.getString("mcUrl");
				videoItem.mediaUrl = "http://www.ardmediathek.de" + mediaPartialUrl;
			} catch(Exception e) {
				// Without a media URL the video cannot be played
				throw new ContentException();
			}
			
			ArrayList<VideoItem> relatedItems = new ArrayList<VideoItem>();
			Elements relatedItemElements = document.select("div[data-ctrl-33594810-trigger]");
			for (Element relatedElement : relatedItemElements) {
				try {
					VideoItem relatedItem = new VideoItem();
					relatedItem.channel = this;
					Element textWrapperElement = relatedElement.select("div[class=textWrapper]").get(0);
					relatedItem.title = textWrapperElement.select("h4[class=headline]").text();
					relatedItem.category = textWrapperElement.select("p[class=dachzeile]").text();
					relatedItem.url = textWrapperElement.select("a").attr("href");
					// Relative links get the classic host prefix; absolute links are kept as they
					// are.
					if (relatedItem.url.startsWith("/"))
						relatedItem.url = "http://classic.ardmediathek.de" + relatedItem.url;
					relatedItems.add(relatedItem);
				} catch(Exception e) {
					// Ignore ill-formatted/incomplete related videos
				}
			}
			// Replaced even when empty, so related items from an earlier call are dropped.
			videoItem.relatedVideos = relatedItems;
			videoItem.detailsLoaded = true;
		}
		catch (ContentException e) {
			videoItem.detailsFailed = true;
			throw e;
		}
		catch (Exception e) {
			videoItem.detailsLoaded = false;
			throw new ChannelIOException(e);
		}
		finally {
			videoItem.loadingDetails = false;
		}
	}
	
	/**
	 * Needs the mediaUrl set by loadDetails. Without it the request fails and a ChannelIOException
	 * is thrown.
	 */
	@Override
	public void loadVideoUrls(VideoItem videoItem) throws ChannelIOException, ContentException {
		
		LinkedHashMap<Quality,String> videoUrls = new LinkedHashMap<Quality,String>();
		if (videoItem.videoUrlsLoaded || videoItem.loadingVideoUrls)
			return;
		
		videoItem.loadingVideoUrls = true;
		
		try {
			URL mediaJsonUrl = new URL(videoItem.mediaUrl);
			HttpURLConnection connection = (HttpURLConnection) mediaJsonUrl.openConnection();
			String inputString;
			try (InputStream inputStream = connection.getInputStream()) {
				inputString = org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
			}
			System.out.println(inputString);
			
			org.json.JSONArray mediaArrayJson = new org.json.JSONObject(inputString).getJSONArray("_mediaArray");
			org.json.JSONArray allVideoStreamJson;

			try {
				allVideoStreamJson = mediaArrayJson.getJSONObject(1).getJSONArray("_mediaStreamArray");
			}
			catch (org.json.JSONException e) {
				// Sometimes the media array contains only one entry
				allVideoStreamJson = mediaArrayJson.getJSONObject(0).getJSONArray("_mediaStreamArray");
			}
			
			for (int index = 0; index < allVideoStreamJson.length(); index++) {
				Quality videoQuality = Quality.Default;
				org.json.JSONObject videoStreamJson = allVideoStreamJson.getJSONObject(index);
				System.out.println(videoStreamJson.toString(2));
				try {
					// Values 0 to 3 map to Low through VeryHigh. Any other or missing value leaves
					// Default, and that stream is dropped below.
					switch(videoStreamJson.getInt("_quality")) {
					case 3: videoQuality = Quality.VeryHigh; break;
					case 2: videoQuality = Quality.High; break;
					case 1: videoQuality = Quality.Medium; break;
					case 0: videoQuality = Quality.Low; break;
					default: break;
					}
				}
				catch (org.json.JSONException e) {
					// Ignore missing information
				}

				String videoUrl;
				try {
					videoUrl = videoStreamJson.getJSONArray("_stream").getString(0);
				}
				catch (org.json.JSONException | NullPointerException e) {
					// Sometimes the streams are not in a JSON array
					try {
						videoUrl = videoStreamJson.getString("_stream");
					}
					catch (org.json.JSONException e1) {
						// Skip streams without a URL
						continue;
					}
				}
				
				// Fix some malformatted URLs
				if (videoUrl.startsWith("//"))
					videoUrl = "http:" + videoUrl;
				
				// Add if the quality could be determined
				if (videoQuality != Quality.Default) {
					// A later stream with the same quality replaces the URL but keeps the position
					// of the first entry.
					videoUrls.put(videoQuality, videoUrl);
					System.out.println("Video URL: " + videoUrl);
				}
			}
		} catch (org.json.JSONException e) {
			// Setting detailsFailed also makes later loadDetails calls return at once.
			videoItem.detailsFailed = true;
			throw new ContentException();
		} catch (Exception e) {
			throw new ChannelIOException(e);
		} finally {
			// On any failure videoUrlsLoaded stays false and videoUrls is left unchanged, so the call
			// can be retried.
			videoItem.loadingVideoUrls = false;
		}
		
		// Not sorted, unlike arte: the order follows the response.
		videoItem.videoUrls = videoUrls;
		videoItem.videoUrlsLoaded = true;
	}
}
