/*
 * ArdBaseChannel configured with its own pair of constructor strings.
 */
package sellelio.downloader.channel;

public class MdrChannel extends ArdBaseChannel {

    public MdrChannel() {
        super("chanMDR", "MDR");
    }
}
