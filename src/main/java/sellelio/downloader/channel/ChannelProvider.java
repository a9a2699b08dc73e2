/*
 * Contract for a video channel: search lists items, then loadDetails and loadVideoUrls fill each
 * item in place.
 */
package sellelio.downloader.channel;

import java.io.UnsupportedEncodingException;
import java.util.List;

public interface ChannelProvider {

    String getName();

    List<VideoItem> search(SearchRequest searchRequest) throws UnsupportedEncodingException, ChannelIOException, ContentException;

    void loadDetails(VideoItem item) throws ChannelIOException, ContentException;

    void loadVideoUrls(VideoItem item) throws ChannelIOException, ContentException;
}
