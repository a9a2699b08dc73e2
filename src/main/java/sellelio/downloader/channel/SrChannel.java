/*
 * ArdBaseChannel subclass whose only content is its two constructor strings.
 */
package sellelio.downloader.channel;

public class SrChannel extends ArdBaseChannel {

	public SrChannel() {
        super("chanSR", "SR");
    }
}
