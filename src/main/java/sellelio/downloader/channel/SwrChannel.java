/*
 * Channel relying fully on ArdBaseChannel, given its own two strings.
 */
package sellelio.downloader.channel;

public class SwrChannel extends ArdBaseChannel {

	public SwrChannel() {
        super("chanSWR", "SWR");
    }
}
