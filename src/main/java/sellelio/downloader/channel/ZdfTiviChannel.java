/*
 * ZdfChannel subclass constructed with the arguments "ZDFtivi" and "ZDFtivi".
 */
package sellelio.downloader.channel;

public class ZdfTiviChannel extends ZdfChannel {
	
	public ZdfTiviChannel() {
		super("ZDFtivi", "ZDFtivi");
	}
}
