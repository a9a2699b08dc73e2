/*
 * Arte channel "arte (ES)", using "es" in every API URL.
 */
package sellelio.downloader.channel;

public class ArteEsChannel extends ArteBaseChannel {
	
	public ArteEsChannel() {
		super("es", "arte (ES)");
	}
}
