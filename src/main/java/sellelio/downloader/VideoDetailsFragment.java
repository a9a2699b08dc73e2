/*
 * Shows one VideoItem's metadata, preview, related videos and download buttons, and starts a
 * download of the chosen quality. updateViews is the hub: it fills the text views, then uses the
 * item's loaded and loading flags to start a VideoFetchTask or ContentLengthTask or to build the
 * buttons. The load and size callbacks call it again, so the flow moves one step per call. A
 * button opens the document picker, and onActivityResult hands the chosen file and that quality's
 * URL to DownloadService. The instance is retained, and the attached flag plus the listener swap
 * in onAttach and onDetach keep a running details task off the views while detached.
 */
package sellelio.downloader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import sellelio.downloader.channel.Quality;
import sellelio.downloader.channel.VideoItem;

public class VideoDetailsFragment extends Fragment
        implements VideoFetchTask.VideoFetchListener, ContentLengthTask.ContentLengthListener {

    /**
     * Read in onCreateView; holds the notice switch and the download counter that drives the
     * interstitial chance, a key the list adapter reads too.
     */
    SharedPreferences prefs;
    /**
     * True between onAttach and onDetach; updateViews and addDownloadButtons return at once while
     * it is false, because task callbacks can arrive when there is no activity to supply views or
     * resources.
     */
    private boolean attached;
    private VideoItem videoItem;
    private ImageView previewImage;
    private TextView titleView,
            descriptionView,
            categoryView,
            durationView,
            dateView,
            copyrightView,
            webpageView;
    private LinearLayout downloadContainer;
    /**
     * Kept so onAttach and onDetach can point the running task's callbacks at this fragment or at
     * nothing; cleared again in onVideoLoaded.
     */
    private VideoFetchTask detailsLoader;
    private ContentLengthTask fileSizeLoader;
    private boolean showPreviewPicture = true;
    private boolean showRelatedVideos = true;
    private boolean showDownloadSize = false;
    private RecyclerView relatedRecycler;
    /**
     * Quality picked by the last button click. onActivityResult gets only the file URI back, so
     * this field, also saved in the bundle, is how the result knows which URL to download.
     */
    private Quality downloadQuality;
    private LayoutInflater inflater;
    /**
     * Content length per quality, null until ContentLengthTask reports. Once it is non-null, or
     * fileSizesFailed is set, updateViews builds the buttons instead of fetching sizes again.
     */
    private HashMap<Quality, Long> fileSizes;
    private boolean fileSizesFailed = false;
    private InterstitialAd interstitialAd;
    private boolean adsEnabled = true;

    /**
     * Maps each Quality constant to its localized label, used for the button rows, the suggested
     * file name and the download title; any other constant throws AssertionError.
     */
    private String qualityLabel(Quality quality) {
        switch (quality) {
            case Default:
                return getResources().getString(R.string.videoquality_default);
            case VeryLow:
                return getResources().getString(R.string.videoquality_very_low);
            case Low:
                return getResources().getString(R.string.videoquality_low);
            case Medium:
                return getResources().getString(R.string.videoquality_medium);
            case High:
                return getResources().getString(R.string.videoquality_high);
            case VeryHigh:
                return getResources().getString(R.string.videoquality_very_high);
            default:
                throw new AssertionError(quality.name());
        }
    }

    public static VideoDetailsFragment newInstance() {
        VideoDetailsFragment f = new VideoDetailsFragment();
        // Retained, so videoItem, fileSizes and running tasks outlive activity recreation, and
        // onCreateView reads the item only while videoItem is still null.
        f.setRetainInstance(true);
        return f;
    }

    private void startDetailsLoad(boolean refresh) {
        downloadContainer.removeAllViews();
        // A loading row stands in for the buttons until onVideoLoaded or onVideoFailed replaces
        // the container's contents.
        inflater.inflate(R.layout.item_videodetails_loading, downloadContainer);
        // refresh is true when details exist but the video URLs do not, as chosen in updateViews.
        detailsLoader = new VideoFetchTask(getActivity(), this, refresh);
        detailsLoader.execute(videoItem);
    }

    private void addDownloadButtons() {
        if (!attached)
            return;

        downloadContainer.removeAllViews();

        int numAvailable = 0;
        // Default never gets a button; each other quality key gets one row, except when sizes are
        // shown and its size is -404, in which case it is skipped and not counted.
        for (final Quality quality : videoItem.videoUrls.keySet()) {
            if (quality != Quality.Default) {
                View v = inflater.inflate(R.layout.item_videodetails_download, null);
                TextView label = (TextView) v.findViewById(R.id.videodetails_label_quality);
                Button button = (Button) v.findViewById(R.id.videodetails_button_download);

                String qualityStr = qualityLabel(quality);
                // Plain label when sizes are switched off, not fetched yet, or failed.
                if (!showDownloadSize || fileSizes == null || fileSizesFailed)
                    label.setText(qualityStr);
                else {
                    if (fileSizes.get(quality) == -404) {
                        continue;
                    } else {
                        // Size is shown in whole mebibytes by integer division, e.g. 5500000 gives
                        // 5371 after the first division and 5 after the second.
                        label.setText(getResources().getString(
                                R.string.videodetails_pattern_quality_file_size,
                                qualityStr, fileSizes.get(quality) / 1024 / 1024));
                    }
                }
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Must be stored before the picker opens, because the activity
                                // result carries no quality.
                                downloadQuality = quality;
                                String filename = getResources().getString(
                                        R.string.videodownload_pattern_filename,
                                        videoItem.title,
                                        qualityLabel(downloadQuality),
                                        "mp4");
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                intent.setType("video/*");
                                intent.putExtra(Intent.EXTRA_TITLE, filename);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // Request code 1 is the value onActivityResult checks for.
                                startActivityForResult(intent, 1);
                            }
                        });

                downloadContainer.addView(v);
                ++numAvailable;
            }
        }

        // With no usable quality the container shows a placeholder row and a toast says the same.
        if (numAvailable == 0) {
            View v = inflater.inflate(R.layout.item_videodetails_label_nodownloadavailable, null);
            downloadContainer.addView(v);
            Toast.makeText(
                    getActivity(),
                    R.string.videodetails_label_nodownloadavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached only from updateViews once URLs are loaded, sizes are wanted and neither a size
     * result nor a failure is recorded.
     */
    private void startFileSizeLoad() {
        downloadContainer.removeAllViews();
        inflater.inflate(R.layout.item_videodetails_loading, downloadContainer);
        fileSizeLoader = new ContentLengthTask(getActivity(), this);
        fileSizeLoader.execute(videoItem);
    }

    @Override
    public void onContentLengths(HashMap<Quality, Long> lengths) {
        fileSizeLoader = null;
        // A non-null map sends the next updateViews call to addDownloadButtons.
        fileSizes = lengths;
        updateViews();
    }

    @Override
    public void onTaskCancelled(VideoItem vi) {

    }

    @Override
    public void onTaskFailed(VideoItem vi, String errorMessage) {
        // Marks sizes failed so the buttons get plain labels and updateViews does not start
        // another size fetch.
        fileSizesFailed = true;
        updateViews();
    }

    /**
     * Refills every view from videoItem and then takes the next load step. It may be called any
     * number of times, since each branch checks the item's flags or the size fields before
     * starting work.
     */
    public void updateViews() {
        if (!attached)
            return;

        titleView.setText(videoItem.title);
        descriptionView.setText(videoItem.description);
        categoryView.setText(videoItem.category);
        copyrightView.setText(videoItem.broadcaster);

        // The string resource formats the URL into HTML; LinkMovementMethod makes the resulting
        // link respond to taps.
        webpageView.setText(Html.fromHtml(getResources().getString(R.string.videodetails_label_webpage, videoItem.url)));
        webpageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Duration is in seconds and picks a format by magnitude, e.g. 3725 gives hours 1, minutes
        // 125 / 60 = 2 and seconds 5; a negative value leaves the field blank.
        if (videoItem.duration >= 0) {
            String durationStr = "";
            if (videoItem.duration < 60)
                durationStr = getResources().getString(R.string.videoitem_duration_format_seconds, videoItem.duration);
            else if (videoItem.duration < 3600)
                durationStr = getResources().getString(R.string.videoitem_duration_format_minutes,
                        videoItem.duration / 60,
                        videoItem.duration % 60);
            else
                durationStr = getResources().getString(R.string.videoitem_duration_format_hours,
                        videoItem.duration / 3600,
                        videoItem.duration % 3600 / 60,
                        videoItem.duration % 60);

            durationView.setText(durationStr);
        } else {
            durationView.setText("");
        }

        // A broadcast year of 1970 or earlier is treated as no date and left blank.
        if (videoItem.broadcastDate.get(Calendar.YEAR) > 1970)
            dateView.setText(DateFormat.format("dd.MM.yyyy", videoItem.broadcastDate));
        else
            dateView.setText("");

        String previewUri = null;

        // Load download urls if neccessary
        if (!videoItem.detailsLoaded) {
            // Nothing new starts while the item is marked as loading; the running task's callback
            // brings the flow back here.
            if (videoItem.loadingDetails) {
                // Download loading already in progress, wait for it to complete
            } else {
                // No download urls exist and no loading in progress, start loading them
                startDetailsLoad(false);
            }
        } else if (!videoItem.videoUrlsLoaded) {
            if (videoItem.loadingVideoUrls) {
                // Refreshing already in progress, wait for it to complete
            } else {
                // Trigger a refresh of the download urls
                startDetailsLoad(true);
            }
        } else if (!showDownloadSize) {
            addDownloadButtons();
        } else if (fileSizes != null || fileSizesFailed) {
            addDownloadButtons();
        } else {
            startFileSizeLoad();
        }

        // The details preview wins here with the list preview as fallback; an empty string counts
        // as no preview.
        if (!videoItem.detailsPreviewUrl.isEmpty()) {
            previewUri = videoItem.detailsPreviewUrl;
        } else if (!videoItem.listPreviewUrl.isEmpty()) {
            previewUri = videoItem.listPreviewUrl;
        }

        // When previews are off, previewImage was set to null in onCreateView, so it is only
        // touched inside this check.
        if (showPreviewPicture) {
            if (previewUri != null && attached) {
                try {
                    // Glide failures are dropped and the image is left as it was.
                    Glide.with(getActivity())
                            .load(previewUri)
                            .centerCrop()
                            .into(previewImage);
                } catch (NullPointerException | IllegalArgumentException e) {
                }
            } else {
                previewImage.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onVideoCancelled(VideoItem vi) {

    }

    @Override
    public void onVideoFailed(VideoItem vi, String errorMessage) {
        downloadContainer.removeAllViews();

        // For an item flagged detailsFailed an error dialog is shown and no retry is offered;
        // otherwise the try-again button reruns updateViews, which starts a new details load
        // because the item is still not loaded.
        if (vi.detailsFailed) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_error, R.string.error_videodetails_format_invalid, true);
        } else {
            View errorView = inflater.inflate(R.layout.item_videodetails_button_tryagain, downloadContainer);
            View tryAgainButton = errorView.findViewById(R.id.item_videodetails_button_tryagain);
            tryAgainButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateViews();
                        }
                    });
        }
    }

    @Override
    public void onVideoLoaded(VideoItem vi) {
        // Cleared so onAttach and onDetach stop touching the finished task before updateViews
        // picks the next step.
        detailsLoader = null;
        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Document URI chosen in the picker; the service receives it as a string.
                Uri fileUri = resultData.getData();

                Toast.makeText(getActivity(), R.string.videodownload_toast_started, Toast.LENGTH_SHORT).show();

                String title = getResources().getString(
                        R.string.videodownload_pattern_displayname,
                        videoItem.title,
                        qualityLabel(downloadQuality));

                // One id is shared by the service and the pending notification posted below, so
                // both refer to the same notification.
                int notificationId = DownloadService.newNotificationId();
                String url = videoItem.videoUrls.get(downloadQuality);

                Intent intent = new Intent(getActivity(), DownloadService.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                intent.putExtra("fileUri", fileUri.toString());
                intent.putExtra("notificationId", notificationId);

                getActivity().startService(intent);

                SearchAnalytics.logVideoEvent("download_started", videoItem, getActivity());

                // If a download is already running, a pending notification for the new one is
                // posted right away under the same id given to the service. A notice is also shown
                // unless the user turned it off.
                if (DownloadService.isDownloading()) {
                    if (prefs.getBoolean("show_notice_active_download", true))
                        ErrorDialog.showErrorDialog(getActivity(), R.string.title_dialog_notice, R.string.notice_active_download);
                    NotificationCompat.Builder builder = DownloadService.buildPendingNotification(getActivity(), title, notificationId);
                    NotificationManagerCompat.from(getActivity()).notify(notificationId, builder.build());
                }

                // Show an interstitial with a chance that grows with the number of downloads
                int numDownloads = prefs.getInt("download_counter", 0);
                // r runs from 0 to 99, so the ad shows for 34 of 100 values once 3 downloads are
                // counted, 51 from 10 and 91 from 20; e.g. with 25 downloads and r = 70 only the
                // last test passes.
                if (adsEnabled && interstitialAd.isLoaded()) {
                    Random random = new Random();
                    int r = random.nextInt(100);

                    if (numDownloads >= 3 && r <= 33)
                        interstitialAd.show();
                    else if (numDownloads >= 10 && r <= 50)
                        interstitialAd.show();
                    else if (numDownloads >= 20 && r <= 90)
                        interstitialAd.show();
                }

                // The counter was read before this increment, so the ad decision used the count of
                // earlier downloads.
                prefs.edit().putInt("download_counter", numDownloads + 1).apply();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        attached = true;
        // A details task that outlived the previous activity reports to this fragment again.
        if (detailsLoader != null)
            detailsLoader.setListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // videoItem is null only on the first view creation of this retained instance; the item
        // comes from the intent, or from the bundle when the fragment itself was recreated.
        if (videoItem == null) {
            if (savedInstanceState == null) {
                videoItem = (VideoItem) getActivity().getIntent().getExtras().getSerializable("videoItem");
            } else {
                videoItem = (VideoItem) savedInstanceState.getSerializable("videoItem");
                downloadQuality = (Quality) savedInstanceState.getSerializable("downloadVideoQuality");
            }
            // A deserialized copy has no task running for it, so the loading flags are cleared;
            // left set, updateViews would wait for a callback that never comes.
            videoItem.loadingDetails = false;
            videoItem.loadingVideoUrls = false;
        }

        View view = inflater.inflate(R.layout.fragment_videodetails, container, false);

        previewImage = (ImageView) view.findViewById(R.id.item_videolist_previewpicture);
        titleView = (TextView) view.findViewById(R.id.item_videolist_title);
        descriptionView = (TextView) view.findViewById(R.id.item_videolist_description);
        categoryView = (TextView) view.findViewById(R.id.item_videolist_category);
        durationView = (TextView) view.findViewById(R.id.item_videolist_duration);
        dateView = (TextView) view.findViewById(R.id.item_videolist_bcdate);
        copyrightView = (TextView) view.findViewById(R.id.videodetails_copyright);
        webpageView = (TextView) view.findViewById(R.id.videodetails_label_webpage);
        downloadContainer = (LinearLayout) view.findViewById(R.id.videodetails_container_downloads);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showPreviewPicture = prefs.getBoolean("show_previewpicture_details", true);
        showRelatedVideos = prefs.getBoolean("show_relatedvideos", true);
        showDownloadSize = prefs.getBoolean("show_download_size", false);

        // The preview container is removed and previewImage nulled, which is why updateViews
        // guards every preview access with showPreviewPicture.
        if (!showPreviewPicture) {
            View container_previewpicture = view.findViewById(R.id.videodetails_container_previewpicture);
            ((ViewGroup) container_previewpicture.getParent()).removeView(container_previewpicture);
            previewImage = null;
        }

        adsEnabled = getActivity().getIntent().getBooleanExtra("isAdsEnabled", true);
        AdView adBanner = (AdView) view.findViewById(R.id.ad_banner);
        if (adsEnabled) {
            adBanner.loadAd(new AdRequest.Builder().build());

            // Requested as soon as the view exists, so isLoaded can already be true when a
            // download starts.
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId("YOUR_DETAILS_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.loadAd(new AdRequest.Builder().build());

        } else {
            // Remove ad views if ads are disabled
            ((ViewGroup) adBanner.getParent()).removeView(adBanner);
        }
        relatedRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The related section and its label are removed when switched off or when there is nothing
        // to show.
        if (!showRelatedVideos || videoItem.relatedVideos == null || videoItem.relatedVideos.isEmpty()) {
            ((ViewGroup) relatedRecycler.getParent()).removeView(relatedRecycler);
            View relatedLabel = view.findViewById(R.id.videodetails_label_relatedvideos);
            ((ViewGroup) relatedLabel.getParent()).removeView(relatedLabel);
        } else {
            relatedRecycler.setLayoutManager(new GridLayoutManager(getActivity(), VideoResultListFragment.columnCount(getActivity())));
            // No search request is passed, so this list never pages.
            VideoListAdapter adapter = new VideoListAdapter(relatedRecycler, getActivity(), videoItem.relatedVideos, null, adsEnabled);
            relatedRecycler.setAdapter(adapter);
        }

        // Fills the views and starts the first load step on every view creation.
        updateViews();
        return view;
    }

    @Override
    public void onDetach() {
        attached = false;
        // Callbacks from a still-running details task are dropped until the next onAttach.
        if (detailsLoader != null)
            detailsLoader.setListener(null);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both fields are read back in onCreateView when the fragment is recreated.
        outState.putSerializable("videoItem", videoItem);
        outState.putSerializable("downloadVideoQuality", downloadQuality);
        super.onSaveInstanceState(outState);
    }
}
