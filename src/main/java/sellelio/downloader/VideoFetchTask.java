package sellelio.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import sellelio.downloader.channel.ChannelIOException;
import sellelio.downloader.channel.ContentException;
import sellelio.downloader.channel.VideoItem;

/**
 * Background task that loads a VideoItem's details or video URLs through its channel and delivers the result to a listener.
 *
 * Don't forget to set a listener if this object is restored from configuration changes.
 */
class VideoFetchTask extends AsyncTask {

    /**
     * A successful run ends in onVideoLoaded, a failed one in onVideoFailed followed by
     * onVideoCancelled.
     */
    interface VideoFetchListener {
        void onVideoLoaded(VideoItem video);
        void onVideoCancelled(VideoItem video);
        void onVideoFailed(VideoItem video, String errorMsg);
    }

    private Context context;
    private VideoFetchListener listener;
    private VideoItem video;
    /**
     * refreshOnly loads only the video URLs instead of the full details.
     */
    private boolean failed, refreshOnly = false;
    private String errorMessage = "";

    public VideoFetchTask(Context activityContext, VideoFetchListener l) {
        this(activityContext, l, false);
    }

    public VideoFetchTask(Context activityContext, VideoFetchListener l, boolean refresh) {
        context = activityContext;
        listener = l;
        refreshOnly = refresh;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored, ConstantConditions")
    private void reportError(String errorMsg) {
        // Report error and store error message in case a listener is set later
        System.err.println(errorMsg);
        failed = true;
        errorMessage = errorMsg;
        // No result is delivered after this; onCancelled reports the stored message instead.
        cancel(false); // oncancelled
    }

    protected VideoItem runTask(VideoItem... videos) {
        video = videos[0];

        try {
            if (!refreshOnly)
                video.channel.loadDetails(video);
            else
                video.channel.loadVideoUrls(video);
        } catch (ChannelIOException e) {
            reportError("Could not connect to server: " + e);
        } catch (IOException e) {
            reportError("IOException: " + e);
        } catch (ContentException e) {
            reportError("Could not extract crucial information: " + e);
        } catch (Exception e) {
            reportError("Unknown Exception: " + e);
        }

        // The item is returned even after a failure, but a cancelled task never reaches
        // onPostExecute.
        return video;
    }

    protected void deliverResult(VideoItem result) {
        if (listener != null)
            listener.onVideoLoaded(result);
    }

    /**
     * Set listener to deliver results. Has to be called before onPostExecute has been executed.
     */
    public void setListener(VideoFetchListener l) {
        listener = l;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runTask((VideoItem)objects[0]);
    }

    /**
     * Notify the listener of a failure, if any, and then of the cancellation.
     */
    @Override
    protected void onCancelled() {
        // The listener set most recently through setListener receives these calls. With no
        // listener the result is dropped.
        if (this.failed && this.listener != null)
            listener.onVideoFailed(video, errorMessage);

        if (listener != null)
            listener.onVideoCancelled(video);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((VideoItem)o);
    }
}
