/*
 * ZdfChannel subclass constructed with the arguments "ZDFinfo" and "ZDFinfo".
 */
package sellelio.downloader.channel;

public class ZdfInfoChannel extends ZdfChannel {
	
	public ZdfInfoChannel() {
		super("ZDFinfo", "ZDFinfo");
	}
}
