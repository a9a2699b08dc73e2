/*
 * ARD channel "WDR", restricting searches with "&sender=sel&chanWDR=".
 */
package sellelio.downloader.channel;

public class WdrChannel extends ArdBaseChannel {
	
	public WdrChannel() {
		super("chanWDR", "WDR");
	}
}
