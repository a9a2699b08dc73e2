package sellelio.downloader.channel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Provides base services for concrete {@link ChannelProvider} implementations. */
@SuppressWarnings("serial")
abstract class BaseChannel implements Serializable, ChannelProvider {

	/** Name of the channel. */
	private String channelName = "";
	
	/** Stores the query URL for continued search requests. */
	private HashMap<SearchRequest,String> searchUrlCache = new HashMap<SearchRequest,String>();
	
	/**
	 * channelName is the display name that getName returns.
	 */
	protected BaseChannel(String channelName) {
		this.channelName = channelName;
	}
	
	@Override
	public String getName() {
		return channelName;
	}
	
	/** Stores the query URL for the current search request. */
	protected void storeSearchUrl(SearchRequest searchRequest, String url) {
		// Entries are only added or replaced, never removed. A new SearchRequest object always
		// starts a fresh search.
		searchUrlCache.put(searchRequest, url);
	}
	
	/** Returns the stored query URL for the current search request. */
	protected String getSearchUrl(SearchRequest searchRequest) {
		// null means no search has run yet for this request object, so a fresh query is built.
		return searchUrlCache.get(searchRequest);
	}
	
	/** Sorts the video URLs in the declaration order of {@link Quality}, lowest quality first. */
	protected void sortStreamsByQuality(VideoItem videoItem) {
		// Keys missing from videoUrls are skipped. For example, High and Low come out as Low, then
		// High.
		LinkedHashMap<Quality,String> newUrlCache = new LinkedHashMap<Quality,String>();
		for (Quality quality : Quality.values())
			if (videoItem.videoUrls.containsKey(quality))
				newUrlCache.put(quality, videoItem.videoUrls.get(quality));
		videoItem.videoUrls = newUrlCache;
	}
	
}
