/*
 * Arte channel "arte (EN)", using "en" in every API URL.
 */
package sellelio.downloader.channel;

public class ArteEnChannel extends ArteBaseChannel {
	
	public ArteEnChannel() {
		super("en", "arte (EN)");
	}
}
