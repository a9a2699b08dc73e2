/*
 * Channel built from ArdBaseChannel, set apart only by its two strings.
 */
package sellelio.downloader.channel;

public class RbbChannel extends ArdBaseChannel {

	public RbbChannel() {
        super("chanRBB", "RBB");
    }
}
