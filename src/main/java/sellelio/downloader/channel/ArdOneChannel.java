/*
 * ARD channel "ARD ONE", querying one.ard.de directly without a sender filter.
 */
package sellelio.downloader.channel;

public class ArdOneChannel extends ArdBaseChannel {
	
	public ArdOneChannel() {
		super("https://one.ard.de/tv/suche?source=all", "", "ARD ONE");
	}
}
