/*
 * Arte channel "arte (DE)", using "de" in every API URL.
 */
package sellelio.downloader.channel;

public class ArteDeChannel extends ArteBaseChannel {
	
	public ArteDeChannel() {
		super("de", "arte (DE)");
	}
}
