/*
 * ZdfChannel subclass constructed with the arguments "alle+Sender" and "ZDF".
 */
package sellelio.downloader.channel;

public class ZdfAllChannel extends ZdfChannel {
	
	public ZdfAllChannel() {
		super("alle+Sender", "ZDF" );
	}

}
