/*
 * Runs HEAD requests off the UI thread for every quality URL of one VideoItem and builds a map
 * from quality to byte length. doInBackground passes its first argument to fetchContentLengths,
 * and on success onPostExecute hands the map to the listener's onContentLengths. An unexpected
 * exception makes reportError cancel the task, so AsyncTask calls onCancelled instead and the
 * listener gets onTaskFailed followed by onTaskCancelled. With a null listener every result is
 * dropped.
 */
package sellelio.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import sellelio.downloader.channel.Quality;
import sellelio.downloader.channel.VideoItem;

/**
 * Background task that fetches the Content-Length HTTP header for video URLs and delivers the results to a listener.
 */
class ContentLengthTask extends AsyncTask {

    /**
     * On success only onContentLengths is called; after an error onTaskFailed comes first, then
     * onTaskCancelled; a cancel from outside calls just onTaskCancelled.
     */
    interface ContentLengthListener {
        void onContentLengths(HashMap<Quality, Long> result);
        void onTaskCancelled(VideoItem video);
        void onTaskFailed(VideoItem video, String errorMsg);
    }

    private Context context;
    private ContentLengthListener listener;
    private VideoItem video;
    private boolean failed;
    private String errorMessage = "";

    public ContentLengthTask(Context activityContext, ContentLengthListener l) {
        context = activityContext;
        listener = l;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored, ConstantConditions")
    private void reportError(String errorMsg) {
        // Report error, store error message and cancel the task
        System.err.println(errorMsg);
        // failed lets onCancelled tell an error cancel apart from an outside cancel.
        failed = true;
        errorMessage = errorMsg;
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the partly filled
        // map is never delivered.
        cancel(false); // oncancelled
    }

    /**
     * Only videos[0] is used. A missing file stores -404 for that quality and the loop goes on; a
     * length the server doesn't send comes back from HttpURLConnection as -1.
     */
    protected HashMap<Quality, Long> fetchContentLengths(VideoItem... videos) {
        video = videos[0];
        HashMap<Quality, Long> result = new HashMap<>();

        try {
            for (Quality quality : video.videoUrls.keySet()) {
                String url = video.videoUrls.get(quality);

                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // HEAD fetches headers only; opening the input stream sends the request, and
                    // an HTTP 404 surfaces there as FileNotFoundException.
                    conn.setRequestMethod("HEAD");
                    conn.getInputStream().close();

                    // Get content length - requires minSdk version 24, throws NoSuchMethodError for older Android versions
                    long length;
                    try {
                        length = conn.getContentLengthLong();
                    } catch (NoSuchMethodError e) {
                        // The int variant returns -1 for lengths that don't fit into an int.
                        length = conn.getContentLength();
                    }

                    result.put(quality, length);
                }
                catch (FileNotFoundException e) {
                    // HTTP 404
                    result.put(quality, -404L);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a malformed URL or an I/O error, ends the whole loop
            // instead of marking just one quality.
            reportError("Unknown Exception: " + e);
        }

        return result;
    }

    protected void onContentLengths(HashMap<Quality, Long> result) {
        if (listener != null)
            listener.onContentLengths(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return fetchContentLengths((VideoItem) objects[0]);
    }

    /**
     * Notify the listener of a failure, if any, and then of the cancellation.
     */
    @Override
    protected void onCancelled() {
        if (this.failed && this.listener != null)
            listener.onTaskFailed(video, errorMessage);

        if (listener != null)
            listener.onTaskCancelled(video);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast matches what fetchContentLengths returns through doInBackground.
        onContentLengths((HashMap<Quality, Long>)o);
    }
}
