/*
 * Channel defined only by the two strings it passes to ArdBaseChannel.
 */
package sellelio.downloader.channel;

public class DwChannel extends ArdBaseChannel {

    public DwChannel() {
        super("chanDW", "DW");
    }

}
