/*
 * Checked failure raised when a fetched page or response lacks expected content.
 */
package sellelio.downloader.channel;

public class ContentException extends Exception {

}
