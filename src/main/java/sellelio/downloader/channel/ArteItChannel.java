/*
 * Arte channel "arte (IT)", using "it" in every API URL.
 */
package sellelio.downloader.channel;

public class ArteItChannel extends ArteBaseChannel {
	
	public ArteItChannel() {
		super("it", "arte (IT)");
	}
}
