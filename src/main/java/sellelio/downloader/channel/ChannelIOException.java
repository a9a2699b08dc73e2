/*
 * Checked I/O failure from a channel, optionally carrying the underlying cause.
 */
package sellelio.downloader.channel;

import java.io.IOException;

public class ChannelIOException  extends IOException {
	
	public ChannelIOException() {
		super();
	}
	
	public ChannelIOException(Throwable e) {
		super(e);
	}

}
