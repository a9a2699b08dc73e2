/*
 * ARD channel "ARD-alpha", restricting searches with "&sender=sel&chanAA=".
 */
package sellelio.downloader.channel;

public class ArdAlphaChannel extends ArdBaseChannel {
	
	public ArdAlphaChannel() {
		super("chanAA", "ARD-alpha");
	}
}
