/*
 * ArdBaseChannel subclass that differs only in its two constructor strings.
 */
package sellelio.downloader.channel;

public class HrChannel extends ArdBaseChannel {

    public HrChannel() {
        super("chanHR", "HR");
    }

}
