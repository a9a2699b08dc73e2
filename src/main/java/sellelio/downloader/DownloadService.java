/*
 * Downloads one URL per queued intent into a content URI on the IntentService worker thread, and
 * reports progress, completion, failure or abort through notifications, logging each outcome to
 * Firebase Analytics. Abort works through a static list of notification ids. The broadcast
 * receiver adds an id with abortDownload, while onHandleIntent, updateProgress and copyStream
 * check that list between steps to stop the copy and skip the done notification. Each final
 * notification cancels the progress one and is posted under a fresh id. A static flag is set while
 * onHandleIntent runs.
 */
package sellelio.downloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends IntentService {

	/**
	 * Per-intent state: IntentService handles queued intents one at a time, so these fields are
	 * overwritten at the start of each onHandleIntent.
	 */
	private String url, title;
	private Uri fileUri;
	private int notificationId;

	/**
	 * Starts below 0 so the first percent, even 0, counts as a rise and posts a notification;
	 * onHandleIntent resets it for every intent.
	 */
	private int lastProgress = -1;
	private long bytesCopied = -1;
	private NotificationCompat.Builder progressBuilder;
	private NotificationCompat.Builder doneBuilder;
	/**
	 * Set to true at the start of onHandleIntent and to false in its finally block.
	 */
	private static boolean downloading;

	/**
	 * Read and written only through the synchronized static methods, so all access holds the class
	 * lock.
	 */
	private static ArrayList<Integer> abortedIds = new ArrayList<>();

	/**
	 * Milliseconds modulo Integer.MAX_VALUE always fit a non-negative int; calls within the same
	 * millisecond return equal values.
	 */
	static synchronized int newNotificationId() {
		return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
	}

	static synchronized boolean isAborted(final int notificationId) {
		return abortedIds.contains(notificationId);
	}

	/**
	 * A repeated id is ignored, so the aborted notification and the analytics event happen once
	 * per id; the id stays in the list, which the running download polls to stop.
	 */
	static synchronized void abortDownload(final Context context,final String title, final int notificationId) {
		if (!abortedIds.contains(notificationId)) {
			abortedIds.add(notificationId);

			final NotificationCompat.Builder builder = buildAbortedNotification(context, title);
			// Removes the progress or pending notification under the old id before the aborted one
			// is posted under a new id.
			NotificationManagerCompat.from(context).cancel(notificationId);

			final int newNotificationId = newNotificationId();
			NotificationManagerCompat.from(context).notify(newNotificationId, builder.build());

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
			final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
			firebaseAnalytics.logEvent("download_aborted", bundle);
		}
	}

	static boolean isDownloading() {
		return downloading;
	}

	static void setDownloading(final boolean b) {
		downloading = b;
	}

	private static NotificationCompat.Builder buildAbortedNotification(final Context context,
			final String title) {
		return new NotificationCompat.Builder(context,
				"CHANNEL_DOWNLOAD_DONE").setContentTitle(
				context.getString(R.string.notification_download_aborted_title))
				.setContentText(title)
				.setSmallIcon(android.R.drawable.stat_sys_download_done);
	}

	static NotificationCompat.Builder buildPendingNotification(final Context context,
			final String title, final int notificationId) {
		return new NotificationCompat.Builder(context,
				"CHANNEL_DOWNLOAD_PROGRESS").setContentTitle(
				context.getResources().getString(R.string.notification_download_pending_title))
				.setContentText(title)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.addAction(buildAbortAction(context, title, notificationId));
	}

	/**
	 * The PendingIntent request code is the notification id, so each download gets its own
	 * broadcast; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
	 */
	private static NotificationCompat.Action buildAbortAction(final Context context,
			final String title, final int notificationId) {
		final Intent intent = new Intent(context, DownloadBroadcastReceiver.class);

		intent.putExtra("notificationId", notificationId);
		intent.putExtra("title", title);
		intent.setAction("AbortDownload");
		final PendingIntent abortIntent = PendingIntent.getBroadcast(
				context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Action.Builder(0, context.getString(R.string.notification_download_button_abort), abortIntent)
				.build();
	}

	public DownloadService() {
		// Names the worker thread that runs onHandleIntent.
		super("download_main");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		fileUri = Uri.parse(intent.getStringExtra("fileUri"));

		DownloadService.setDownloading(true);

		// A missing extra gives id 0.
		notificationId = intent.getIntExtra("notificationId", 0);
		lastProgress = -1;

		// Channels für Android 8+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channelProgress = new NotificationChannel("CHANNEL_DOWNLOAD_PROGRESS",
					getString(R.string.notification_channel_download_progress_title), NotificationManager.IMPORTANCE_DEFAULT);
			channelProgress.setDescription(getString(R.string.notification_channel_download_progress_title));
			channelProgress.enableVibration(false);
			final NotificationChannel channelDone = new NotificationChannel("CHANNEL_DOWNLOAD_DONE",
					getString(R.string.notification_channel_download_done_title), NotificationManager.IMPORTANCE_DEFAULT);
			channelDone.setDescription(getString(R.string.notification_channel_download_done_title));
			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channelProgress);
			notificationManager.createNotificationChannel(channelDone);
		}

		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;

		try {
			// Checked before connecting, so a download aborted while still queued never opens a
			// connection or the output file.
			if (!isAborted(notificationId)) {
				final URL u = new URL(url);
				connection = (HttpURLConnection) u.openConnection();
				input = connection.getInputStream();
				output = getContentResolver().openOutputStream(fileUri);

				// Kept in a field because updateProgress reuses it for each percent step.
				progressBuilder = new NotificationCompat.Builder(this, "CHANNEL_DOWNLOAD_PROGRESS").setContentText(title).setSmallIcon(android.R.drawable.stat_sys_download)
						.setProgress(100, 0, false)
						.addAction(buildAbortAction(this, title, notificationId));

				// getContentLength gives -1 when the server sends no length, which copyStream
				// treats as unknown.
				bytesCopied = copyStream(input, output,
						connection.getContentLength());
			}

			// When abort happened during the copy, this is skipped because abortDownload has
			// already posted the aborted notification.
			if (!isAborted(notificationId)) {
				final Intent i = new Intent(Intent.ACTION_VIEW, fileUri);
				i.setDataAndType(fileUri, "video/*");
				// Tapping the done notification opens the file with an app that handles video MIME
				// types.
				final PendingIntent pi = PendingIntent.getActivity(this, 0, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
				doneBuilder = new NotificationCompat.Builder(this, "CHANNEL_DOWNLOAD_DONE").setContentTitle(
						getResources().getString(R.string.notification_download_done_title)).setContentText(title)
						.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(pi);

				NotificationManagerCompat.from(this).cancel(notificationId);

				notificationId = newNotificationId();
				NotificationManagerCompat.from(this).notify(notificationId, doneBuilder.build());

				final Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
				FirebaseAnalytics.getInstance(this).logEvent("download_done", bundle);
			}
		} catch (final IOException | SecurityException e) {
			System.err.println("Download exception: " + e);
			String statusTitle = getString(R.string.notification_download_failed_title);
			// getResponseCode can throw here too; the inner catch keeps the generic title in that
			// case.
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
					statusTitle = getString(R.string.notification_download_failed_403_title);
			} catch (final Exception f) {
				// ignore
			}
			// A SecurityException, for example from opening the output URI, takes precedence over
			// the 403 title.
			if (e instanceof SecurityException)
				statusTitle = getString(R.string.notification_download_failed_security_title);

			final NotificationCompat.Builder failedBuilder = new NotificationCompat.Builder(this, "CHANNEL_DOWNLOAD_DONE")
					.setContentTitle(statusTitle)
					.setContentText(title)
					.setSmallIcon(android.R.drawable.stat_sys_download_done);

			NotificationManagerCompat.from(this).cancel(notificationId);

			notificationId = newNotificationId();
			NotificationManagerCompat.from(this).notify(notificationId, failedBuilder.build());

			final Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
			FirebaseAnalytics.getInstance(this).logEvent("download_failed", bundle);
		} finally {
			// Either stream may be null when the failure happened before it was opened; those
			// exceptions are swallowed.
			try {
				input.close();
				output.close();
			} catch (IOException | NullPointerException ignored) {
			}

			// Runs on every path, so the flag is cleared after success, abort and failure alike.
			DownloadService.setDownloading(false);
		}
	}

	/**
	 * Returns false only when the download was aborted, which tells copyStream to stop. Example:
	 * with lastProgress 49, percent 50 posts and returns true; a second 50 does nothing and
	 * returns true.
	 */
	private boolean updateProgress(final int percent) {
		// Posts only when the percent rises, which is at most 101 posts per download. Abort is
		// noticed only at these points, or, for an unknown length, by copyStream after every block.
		if (percent > lastProgress) {
			lastProgress = percent;

			if (isAborted(notificationId)) {
				return false;
			}

			// The title shows the percent through a format string, and the bar is set to percent
			// out of 100.
			final Notification progress = progressBuilder.setContentTitle(
					getResources()
							.getString(R.string.notification_download_progress_title, percent))
					.setProgress(100, percent, false)
					.build();
			NotificationManagerCompat.from(this).notify(notificationId, progress);
		}
		return true;
	}

	// kopiert den Stream und bricht ab, sobald der Download abgebrochen wurde
	private long copyStream(final InputStream input, final OutputStream output,
			final long streamLength) throws IOException {
		// Copies in 4 KiB blocks.
		final byte[] buffer = new byte[1024 * 4];

		long read, readTotal;
		readTotal = 0;
		while (true) {
			// Returns -1 at end of stream, which ends the loop normally.
			read = input.read(buffer);
			if (-1 == read)
				break;

			// Only the bytes read in this call are written, since the last block may be partly
			// filled.
			output.write(buffer, 0, (int) read);
			readTotal += read;

			// The multiplication uses long. Example: 4096 of 8192 bytes gives 100*4096/8192 = 50.
			// An unknown length (-1) or 0 stays at 0%, so abort is checked after every block then.
			final int percentCompleted = streamLength > 0 ? (int) (100 * readTotal / streamLength) : 0;
			// On abort, returns the bytes copied so far; isAborted stays true, so onHandleIntent
			// then skips the done notification.
			if (!updateProgress(percentCompleted) || (streamLength <= 0 && isAborted(notificationId))) {
				return readTotal;
			}
		}

		// Reached at end of stream; onHandleIntent stores this total in bytesCopied.
		return readTotal;
	}
}
