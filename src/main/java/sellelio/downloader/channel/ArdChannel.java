/*
 * ARD channel "ARD", restricting searches with "&sender=sel&chanDE=".
 */
package sellelio.downloader.channel;

public class ArdChannel extends ArdBaseChannel {
	
	public ArdChannel() {
		super("chanDE", "ARD");
	}

}
