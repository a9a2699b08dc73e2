/*
 * Channel whose behaviour comes wholly from ArdBaseChannel and two strings.
 */
package sellelio.downloader.channel;

public class NdrChannel extends ArdBaseChannel {

	public NdrChannel() {
        super("chanNDR", "NDR");
    }
}
