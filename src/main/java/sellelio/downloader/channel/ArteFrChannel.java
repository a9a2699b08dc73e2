/*
 * Arte channel "arte (FR)", using "fr" in every API URL.
 */
package sellelio.downloader.channel;

public class ArteFrChannel extends ArteBaseChannel {
	
	public ArteFrChannel() {
		super("fr", "arte (FR)");
	}
}
