package sellelio.downloader.channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A search request to an online channel. */
public class SearchRequest implements Serializable {
	/** The search query. */
	public String searchText;
	/** Optional. Start of the date range to search. */
	public Calendar startDate;
	/** Optional. End of the date range to search. */
	public Calendar endDate;
	/** Online channels to search, see {@link ChannelProvider}.*/
	public List<ChannelProvider> channels = new ArrayList<ChannelProvider>();
	/** Sort order for the results. */
	public SortOrder sortOrder = SortOrder.Relevance;
}
