package sellelio.downloader.channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One video of a channel: what search finds, then what loadDetails and loadVideoUrls add. Strings
 * start empty, duration -1 and the broadcast date on a day in 1970 mean unknown.
 */
@SuppressWarnings("serial")
public class VideoItem implements Serializable {
	public String title = "", description = "", category = "", broadcaster = "", url = "";
	public ChannelProvider channel;
	/** Length in seconds; -1 when unknown. */
	public long duration = -1;
	public Calendar broadcastDate = new GregorianCalendar(1970, Calendar.JANUARY, 1);
	public String listPreviewUrl = "", detailsPreviewUrl = "";
	public List<VideoItem> relatedVideos = new ArrayList<VideoItem>();
	public LinkedHashMap<Quality,String> videoUrls = new LinkedHashMap<Quality,String>();
	/** Where a channel finds the streams: ARD's and arte's media JSON, ZDF's content JSON. */
	public String mediaUrl = "", dataUrl = "", apiToken = "";
	public boolean detailsLoaded, loadingDetails, detailsFailed;
	public boolean videoUrlsLoaded, loadingVideoUrls;
}
