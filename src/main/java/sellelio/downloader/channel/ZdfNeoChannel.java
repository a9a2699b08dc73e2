/*
 * ZdfChannel subclass constructed with the arguments "ZDFneo" and "ZDFneo".
 */
package sellelio.downloader.channel;

public class ZdfNeoChannel extends ZdfChannel {
	
	public ZdfNeoChannel() {
		super("ZDFneo", "ZDFneo");
	}
	
}
