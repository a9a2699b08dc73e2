/*
 * ARD channel "BR", restricting searches with "&sender=sel&chanBR=".
 */
package sellelio.downloader.channel;

public class BrChannel extends ArdBaseChannel {
	
	public BrChannel() {
		super("chanBR", "BR");
	}

}
