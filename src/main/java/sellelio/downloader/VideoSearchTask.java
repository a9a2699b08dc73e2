/*
 * Searches each channel of a SearchRequest in turn on a background thread and merges their
 * results, reporting through a SearchCallback on the UI thread. Before each channel it publishes a
 * progress message with the channel's name. A failing channel records its error message and
 * cancels the task, so the callback gets onError and onSearchCancelled instead of results. The raw
 * AsyncTask type makes the overrides cast their Object arrays to SearchRequest[], String[] and an
 * ArrayList.
 */
package sellelio.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sellelio.downloader.channel.VideoItem;
import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.ChannelIOException;
import sellelio.downloader.channel.ContentException;
import sellelio.downloader.channel.ChannelProvider;

class VideoSearchTask extends AsyncTask{
    private Context          context;
	private SearchCallback   callback;
	private boolean          cancelledWithError;
	private String			 errorMessage = "";

	public VideoSearchTask(Context context, SearchCallback callback){
		this.context = context;
		this.callback = callback;
	}

	/**
	 * cancel(false) lets the loop see isCancelled on the next channel and return null, and makes
	 * the framework call onCancelled instead of onPostExecute.
	 */
	private void reportError(String errorMessage){
		System.err.println(errorMessage);
		cancelledWithError = true;
		this.errorMessage = errorMessage;
		cancel(false);
	}

    protected ArrayList<VideoItem> searchSources(SearchRequest... params) {
        SearchRequest searchOptions = params[0];

		List<List<VideoItem>> lists = new ArrayList<>();
		for (ChannelProvider channel : searchOptions.channels){
			// Once the task is cancelled, by an error or by the user, the search stops before the
			// next channel and its partial results are dropped.
			if (!isCancelled()){
				publishProgress(new String[]{context.getResources().getString(R.string.dialog_searchvideosprogress_message, channel.getName())});
				try{
					lists.add(channel.search(searchOptions));
				}catch (ChannelIOException ex){
					reportError("Could not connect to server: " + ex);
				}catch (IOException ex){
					reportError("IOException: " + ex);
				}catch (ContentException ex){
					reportError("Could not extract crucial information: " + ex);
				}catch (Exception ex){
					reportError("Unknown Exception: " + ex);
				}
			}else return null;
		}

		int maxSize = 0;
		for (List<VideoItem> list : lists){
			maxSize = (list.size() > maxSize) ? list.size() : maxSize;
		}

		// Interleave the results of all channels
		ArrayList<VideoItem> resultList = new ArrayList<>();
		// Round-robin merge: for lists A with 3 items and B with 1, the result is A0, B0, A1, A2,
		// so shorter lists simply stop adding items.
		for (int i = 0; i < maxSize; i++){
			for (List<VideoItem> list : lists){
				if (list.size() > i){
					resultList.add(list.get(i));
				}
			}
		}

		return resultList;
	}

	protected void deliverResults(ArrayList<VideoItem> videoList){ callback.onResults(videoList); }

	protected void deliverProgress(String... message){ callback.onProgress(message[0]);}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast works because SearchProgressDialog passes a SearchRequest[] to execute.
		return searchSources((SearchRequest[])params);
	}

	@Override
	protected void onCancelled() {
		// After an error both callbacks run in this order; a cancel with no error only calls
		// onSearchCancelled.
		if (cancelledWithError){
			callback.onError(this.errorMessage);
		}
		callback.onSearchCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		ArrayList<VideoItem> resultList = (ArrayList<VideoItem>) result;
		deliverResults(resultList);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// publishProgress gets a String[], so the cast holds and the first element is the message.
		deliverProgress((String[])values);
	}

	interface SearchCallback{
		void onError(String errorMessage);
		void onResults(List<VideoItem> result);
		void onProgress(String message);
		void onSearchCancelled();
	}

}
