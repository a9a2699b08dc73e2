/*
 * ZdfChannel subclass constructed with the arguments "ZDFkultur" and "ZDFkultur".
 */
package sellelio.downloader.channel;

public class ZdfKulturChannel extends ZdfChannel {
	
	public ZdfKulturChannel() {
		super("ZDFkultur", "ZDFkultur");
	}
}
