/*
 * Receives the broadcast from a download notification's abort button and passes its title and
 * notification id to DownloadService.abortDownload; other actions are ignored, and a missing id
 * reads as 0.
 */
package sellelio.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("AbortDownload")) {
			final int notificationId = intent.getIntExtra("notificationId", 0);
			final String title = intent.getStringExtra("title");
			System.out.println("sellelio.downloader.DownloadBroadcastReceiver.onReceive()"+title+", "+notificationId);
			DownloadService.abortDownload(context, title, notificationId);
		}

	}

}
