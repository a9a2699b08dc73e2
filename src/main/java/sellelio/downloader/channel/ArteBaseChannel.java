package sellelio.downloader.channel;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArteBaseChannel extends BaseChannel {
	
	/**
	 * The first format reads the offset as a zone, so a date with any offset gives its instant;
	 * "+02:00" in the second is literal text, and it is only the fallback.
	 */
	private static final SimpleDateFormat
			offsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
			cestDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+02:00"),
			dayMonthYearFormat = new SimpleDateFormat("d.M.yyyy");
	
	private final String languageCode;
	
	/**
	 * The language code becomes a path segment of both the search and the listing endpoints.
	 */
	ArteBaseChannel(String languageCode, String channelName) {
		super(channelName);
		this.languageCode = languageCode;
	}
	
	/**
	 * The same SearchRequest instance must be passed again to page on. After the last page it
	 * returns an empty list without a request.
	 */
	@Override
	public List<VideoItem> search(SearchRequest searchRequest)
			throws UnsupportedEncodingException, ChannelIOException {
		
		ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
		
		// Generate an initial query for the response
		String searchQueryUrl = getSearchUrl(searchRequest);
		if (searchQueryUrl == null) {
			// Start a fresh search
			searchQueryUrl = "https://www.arte.tv/guide/api/api/pages/" + languageCode
					+ "/SEARCH/?query=" + URLEncoder.encode(searchRequest.searchText, "UTF-8");
			System.out.println("Query URL: " + searchQueryUrl);
		}
		else if (searchQueryUrl.equals("NO_MORE_VIDEOS"))
			// There are no more videos to load
			return videoItems;
		
		// Process the search results and create VideoItems for each result
		try {
			org.json.JSONObject jsonResponse = null;
			org.json.JSONArray videoItemsJson = null;
			URL searchUrl = new URL(searchQueryUrl);
			HttpURLConnection connection = (HttpURLConnection) searchUrl.openConnection();
			String inputString;
			try (InputStream inputStream = connection.getInputStream()) {
				inputString = org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
			}
			
			// Results come either in the first "zones" entry or at the top level of the response.
			try {
				// Get content elements
				jsonResponse = new org.json.JSONObject(inputString)
						.getJSONArray("zones").getJSONObject(0);
			} catch (org.json.JSONException e) {
				// Sometimes the URL loads all the content immediately
				jsonResponse = new org.json.JSONObject(inputString);
			}
			
			// Get new query string for continued search and update the cache
			try {
				// Only the part after the first '?' of nextPage is kept. It is reattached to the
				// listing endpoint for this language.
				String extendedQueryUrl = jsonResponse.getString("nextPage");
				storeSearchUrl(searchRequest, "https://www.arte.tv/guide/api/api/zones/"
						+ languageCode + "/listing_SEARCH/?"
						+ extendedQueryUrl.split("\\?")[1]);
			} catch (Exception e) {
				// There are no more videos to load
				storeSearchUrl(searchRequest, "NO_MORE_VIDEOS");
			}
			
			// Parse the JSON response to generate VideoItems
			videoItemsJson = jsonResponse.getJSONArray("data");
			for (int index = 0; index < videoItemsJson.length(); index++) {
				org.json.JSONObject videoItemJson = videoItemsJson.getJSONObject(index);
				// Only "SHOW" entries become VideoItems; other kinds are skipped.
				if (videoItemJson.getJSONObject("kind").getString("code").equals("SHOW")) {
					VideoItem videoItem = new VideoItem();
					videoItem.channel = this;
					videoItem.category = videoItemJson.getString("title");
					try {
						// Without a subtitle, the title falls back to the topic.
						videoItem.title = videoItemJson.getString("subtitle");
					} catch (org.json.JSONException e) {
						videoItem.title = videoItem.category;
					}
					videoItem.url = videoItemJson.getString("url");
					
					// Find thumbnails
					int largestWidth = 0;
					int smallestWidth = Integer.MAX_VALUE;
					String largestUrl = "";
					String smallestUrl = "";
					org.json.JSONArray imageVersionsJson = videoItemJson
							.getJSONObject("images")
							.getJSONObject("landscape")
							.getJSONArray("resolutions");
					for (int imageVersionIndex = 0;
							imageVersionIndex < imageVersionsJson.length(); imageVersionIndex++) {
						org.json.JSONObject imageVersionJson = imageVersionsJson.getJSONObject(imageVersionIndex);
						
						// Some entries use "w" instead of "width"
						int width;
						try {
							width = imageVersionJson.getInt("width");
						}
						catch (org.json.JSONException e) {
							width = imageVersionJson.getInt("w");
						}
						
						if (width > largestWidth) {
							largestWidth = width;
							largestUrl = imageVersionJson.getString("url");
						}
						if (width < smallestWidth) {
							smallestWidth = width;
							smallestUrl = imageVersionJson.getString("url");
						}
					}
					videoItem.detailsPreviewUrl = largestUrl;
					videoItem.listPreviewUrl = smallestUrl;
					// Every search result gets the same fixed producer string.
					videoItem.broadcaster = "ARTE G.E.I.E.";
					videoItems.add(videoItem);
				}
			}
		} catch (Exception e) {
			throw new ChannelIOException(e);
		}
		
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
			videoItem.loadingDetails = true;
			
			// Download the page and navigate the DOM to get the details
			Document document = Jsoup.connect(videoItem.url).get();
			// Only fills a title that search left empty. Text after the first '|' is dropped, so
			// "A | B" gives "A".
			if (videoItem.title.isEmpty()) {
				try {
					// Title: Get title and strip the trailing channel identifier
					videoItem.title = document.select("meta[property=og:title]").get(0).attr("content");
					videoItem.title = videoItem.title.split("\\|")[0].trim();
				}
				catch(Exception e) {
					// Ignore missing details
				}
			}
			try {
				// Description: Get description
				videoItem.description = document.select("meta[property=og:description]").get(0).attr("content");
			}
			catch(Exception e) {
				// Ignore missing details
			}
			// Keeps the image chosen during search and uses og:image only as a fallback.
			if (videoItem.detailsPreviewUrl.isEmpty()) {
				try {
					// Image: Get large image
					videoItem.detailsPreviewUrl = document.select("meta[property=og:image]").get(0).attr("content");
				}
				catch(Exception e) {
					// Ignore missing details
				}
			}
			// The date is read from the second ld+json script. With fewer scripts, or a date
			// that neither format reads, the date is left unchanged.
			try {
				// Date: Get date and try two different time zone options
				String dateString = document.select("script[type=application/ld+json]").get(1).data();
				dateString = new org.json.JSONObject(dateString).getString("uploadDate");
				try {
					videoItem.broadcastDate.setTime(offsetDateFormat.parse(dateString));
				}
				catch(Exception e) {
					videoItem.broadcastDate.setTime(cestDateFormat.parse(dateString));
				}
			}
			catch(Exception e) {
				// Ignore missing/unparsable dates
			}
			
			// Get URL of the json_url field
			try {
				// The decoded json_url query parameter of the iframe becomes mediaUrl. If it
				// appears more than once, the last one wins. If it is absent, mediaUrl is left
				// unchanged and no error is raised.
				String iframePlayerUrl = document.select("iframe").attr("src");
				for (String parameter : new URL(iframePlayerUrl).getQuery().split("&")) {
					if (parameter.split("=")[0].equals("json_url"))
							videoItem.mediaUrl = URLDecoder.decode(parameter.split("=")[1], "UTF-8");
				}
			} catch(Exception e) {
				// Without a media URL the video cannot be played
				throw new ContentException();
			}
			
			ArrayList<VideoItem> relatedItems = new ArrayList<VideoItem>();
			Elements relatedItemElements = document.select("article[class=next-teaser]");
			for (Element relatedElement : relatedItemElements) {
				try {
					VideoItem relatedItem = new VideoItem();
					// Related items take the channel from the item, not from this instance.
					relatedItem.channel = videoItem.channel;
					relatedItem.url = relatedElement.select("a[class=next-teaser__link]").attr("href");
					relatedItem.title = relatedElement.select("div[class=next-teaser__title]").text();
					relatedItem.listPreviewUrl = relatedElement.select("img").attr("src");
					relatedItem.broadcaster = "ARTE G.E.I.E.";
					relatedItems.add(relatedItem);
				} catch(Exception e) {
					// Ignore ill-formatted/incomplete related videos
				}
			}
			videoItem.relatedVideos = relatedItems;
			
			videoItem.detailsLoaded = true;
		}
		catch (ContentException e) {
			// Missing content is permanent (detailsFailed). Other errors leave detailsLoaded
			// false, so the call can be retried.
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
	 * Also overwrites duration and description from the player data, so it works even
	 * without loadDetails.
	 */
	@Override
	public void loadVideoUrls(VideoItem videoItem) throws ChannelIOException, ContentException {
		
		LinkedHashMap<Quality,String> videoUrls = new LinkedHashMap<Quality,String>();
		if (videoItem.videoUrlsLoaded || videoItem.loadingVideoUrls)
			return;
		
		// Get fields that may not have been loaded if details where not explicitly loaded
		videoItem.loadingVideoUrls = true;
		try {
			org.json.JSONObject playerJson;
			try {
				// Get the json_url page with additional information
				URL mediaJsonUrl = new URL(videoItem.mediaUrl);
				HttpURLConnection connection = (HttpURLConnection) mediaJsonUrl.openConnection();
				String inputString;
				try (InputStream inputStream = connection.getInputStream()) {
					// Get the resulting JSONObject and then the video streams
					inputString = org.apache.commons.io.IOUtils.toString(inputStream, "UTF-8");
				}
				playerJson =
						new org.json.JSONObject(inputString).getJSONObject("videoJsonPlayer");
				
				// Get audio/video details: Length, description, etc.
				videoItem.duration = playerJson.getLong("videoDurationSeconds");
				videoItem.description = playerJson.getString("V7T");
			} catch (org.json.JSONException e) {
				// A malformed player response marks the item as failed, which blocks later
				// loadDetails calls.
				videoItem.detailsFailed = true;
				throw new ContentException();
			}
			
			try {
				// Get audio and video streams with different qualities
				org.json.JSONObject streamsObject = playerJson.getJSONObject("VSR");
				for (String videoQualityString : streamsObject.keySet()) {
					Quality videoQuality = Quality.Default;
					// Only these four keys are used; every other stream key is skipped.
					switch(videoQualityString) {
					case "HTTPS_MQ_1": videoQuality = Quality.Low; break;
					case "HTTPS_HQ_1": videoQuality = Quality.Medium; break;
					case "HTTPS_EQ_1": videoQuality = Quality.High; break;
					case "HTTPS_SQ_1": videoQuality = Quality.VeryHigh; break;
					default: continue;
					}
					
					// Only get mp4-stream URLs
					org.json.JSONObject videoStreamJson = streamsObject.getJSONObject(videoQualityString);
					// Streams whose mimeType is not "video/mp4" are skipped.
					if (videoStreamJson.getString("mimeType").equals("video/mp4")) {
						String videoUrl = videoStreamJson.getString("url");
						videoUrls.put(videoQuality, videoUrl);
						System.out.println("Video URL: " + videoUrl);
					}
				}
			} catch (org.json.JSONException e) {
				// Keep the streams found so far
			}
		} catch (ContentException e) {
			// Rethrown as is, so the generic catch below does not wrap it in a ChannelIOException.
			throw e;
		} catch (Exception e) {
			throw new ChannelIOException(e);
		} finally {
			videoItem.loadingVideoUrls = false;
		}
		videoItem.videoUrls = videoUrls;
		// Streams are sorted lowest quality first, unlike ARD, which keeps the response order.
		sortStreamsByQuality(videoItem);
		videoItem.videoUrlsLoaded = true;
	}
}
