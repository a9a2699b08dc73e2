/*
 * Arte channel "arte (PL)", using "pl" in every API URL.
 */
package sellelio.downloader.channel;

public class ArtePlChannel extends ArteBaseChannel {
	
	public ArtePlChannel() {
		super("pl", "arte (PL)");
	}
}
