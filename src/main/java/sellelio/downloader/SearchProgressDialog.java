/*
 * Shows an indeterminate progress dialog while a VideoSearchTask runs, and acts as that task's
 * callback. onCreateDialog reads the search options and ads flag from the fragment arguments and
 * starts the task only once. Progress messages update the dialog, and cancelling the dialog
 * cancels the task. Results go to VideoListActivity inside an Intent, and errors or an empty
 * result close the dialog and show a message.
 */
package sellelio.downloader;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import sellelio.downloader.channel.VideoItem;
import sellelio.downloader.channel.SearchRequest;

public class SearchProgressDialog extends DialogFragment implements VideoSearchTask.SearchCallback{
	private VideoSearchTask        searchTask;
	private SearchRequest searchOptions;
	private boolean               adsEnabled = true;
	
	private void setProgressMessage(String message){
		// The dialog can be gone while the fragment is still retained between views, so late
		// progress updates are dropped.
		if (getDialog() != null){
			((ProgressDialog) getDialog()).setMessage(message);
		}
	}

	@Override
	public void onError(String errorMessage) {
		// Dismissing with state loss allowed works even after the activity has saved its state.
		// Showing the error can still throw IllegalStateException at that point, and that case is
		// ignored.
		dismissAllowingStateLoss();
		try{
			ErrorDialog.showErrorDialog(getActivity(), getResources().getString(R.string.title_dialog_error), getResources().getString(R.string.error_connection, errorMessage));
		}catch (IllegalStateException e){ }
	}


	@Override
	public void onResults(List<VideoItem> items) {
		Intent intent = new Intent(getActivity(), VideoListActivity.class);
		if (items.isEmpty()){
			dismissAllowingStateLoss();
			ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_notice, R.string.notice_search_no_results);
		}else{
			try{
				Bundle args = new Bundle();
				// The cast requires an ArrayList; VideoSearchTask always delivers one, and
				// ArrayList is Serializable.
				args.putSerializable("videoResultList", (ArrayList<VideoItem>)items);
				args.putSerializable("videoSearchOptions", searchOptions);
				intent.putExtra("isAdsEnabled", adsEnabled);
				intent.putExtras(args);
				dismissAllowingStateLoss();
				startActivity(intent);
			}catch(RuntimeException e){
				try{
				ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_error, R.string.error_too_many_sellelio_selected);
				}catch (IllegalStateException ex){ }
			}
		}
	}

	@Override
	public void onProgress(String message) {
		setProgressMessage(message);
	}

	@Override
	public void onSearchCancelled() {

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// false lets a channel search that is already running finish; the task checks isCancelled
		// before starting each channel.
		searchTask.cancel(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedData) {
		// Retaining the fragment keeps searchTask and its callback alive across activity
		// recreation; the dialog made anew then shows the search that already runs.
		this.setRetainInstance(true);
		searchOptions = (SearchRequest)getArguments().getSerializable("videoSearchOptions");
		adsEnabled = getArguments().getBoolean("isAdsEnabled", true);
		// Because the instance is retained, the task from an earlier creation is reused instead of
		// starting a second search.
		if (searchTask == null){
			searchTask = new VideoSearchTask(getActivity(), this);
			searchTask.execute(new SearchRequest[]{searchOptions});
		}
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.dialog_searchvideosprogress_title);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			// Clearing the dismiss message stops the retained dialog from being dismissed when its
			// view is torn down during recreation.
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
