/*
 * Feeds a grid of VideoItem rows plus at most one trailing footer, a loading row while a page is
 * fetched or a retry row after a failed fetch. A scroll listener calls loadNextPage near the end,
 * which runs VideoSearchTask with the stored request; onResults appends the page and onError swaps
 * the footer for a retry row. Each video row starts a VideoFetchTask for an item without details
 * and keeps it in detailsTasks, so the holder that currently shows or reattaches that item
 * receives its callbacks. A row click may show an interstitial first, then opens the details
 * screen.
 */
package sellelio.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.VideoItem;

public class VideoListAdapter extends RecyclerView.Adapter implements VideoSearchTask.SearchCallback {

    private final int VIEW_TYPE_VIDEO = 0,
            VIEW_TYPE_LOADING = 1,
            VIEW_TYPE_RETRY = 2;
    /**
     * One running details fetch per item, shared by all holders; bind and reattach point the task
     * at the holder now showing its item, detach clears it, and onVideoLoaded removes the entry.
     */
    private final HashMap<VideoItem, VideoFetchTask> detailsTasks = new HashMap<>();
    private final RecyclerView recyclerView;
    private final SearchRequest searchOptions;
    private SharedPreferences prefs;
    /**
     * Set to null by the hosting fragment while detached; onResults and onProgress check it before
     * touching rows.
     */
    private Activity activity;
    private List<VideoItem> videos;
    /**
     * loadingMore means a page fetch is running and a footer exists, noMoreResults stops paging,
     * endReached means the last fetch failed and the footer is the retry row.
     */
    private boolean loadingMore, noMoreResults, endReached;
    /**
     * Last loading row bound, the target for onProgress messages.
     */
    private LoadingViewHolder loadingHolder;
    private int prefetchThreshold = 2;
    private boolean showPreviewPictures = true;
    private boolean adsEnabled;
    private InterstitialAd interstitialAd;

    public VideoListAdapter(RecyclerView recyclerView, Activity activity, List<VideoItem> videos, SearchRequest searchOptions, boolean adsEnabled) {
        this.recyclerView = recyclerView;
        this.activity = activity;
        this.videos = videos;
        this.searchOptions = searchOptions;
        this.adsEnabled = adsEnabled;

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        showPreviewPictures = prefs.getBoolean("show_previewpicture_list", true);

        if (adsEnabled) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("YOUR_LIST_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Without a search request there is nothing to page, so the scroll listener never loads.
        if (searchOptions == null)
            noMoreResults = true;
        // Load the next page when the end of the list comes close
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loadingMore || noMoreResults)
                    return;
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Loads once the last visible position is within the last prefetchThreshold + 1
                // items, e.g. with 20 items when it reaches 17.
                if (lastVisible >= (totalItemCount - prefetchThreshold - 1))
                    loadNextPage();
            }
        });
    }

    private void loadNextPage() {
        loadingMore = true;
        // loadingMore is set first, so getItemCount already counts the footer at position
        // videos.size() when it is announced.
        notifyItemInserted(videos.size());
        VideoSearchTask task = new VideoSearchTask(activity, this);
        task.execute(new SearchRequest[]{searchOptions});
    }

    @Override
    public int getItemCount() {
        if (videos == null)
            return 0;

        // Either flag adds exactly one footer after the videos.
        if (loadingMore || endReached)
            return videos.size() + 1;
        else
            return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the videos is the footer, a retry row after an error and a loading row
        // otherwise.
        if (position < videos.size())
            return VIEW_TYPE_VIDEO;
        else if (endReached)
            return VIEW_TYPE_RETRY;
        else
            return VIEW_TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                view = LayoutInflater.from(activity).inflate(R.layout.item_videolist_loading, parent, false);
                return new LoadingViewHolder(view);
            case VIEW_TYPE_RETRY:
                view = LayoutInflater.from(activity).inflate(R.layout.item_videolist_button_tryagain, parent, false);
                return new RetryViewHolder(view);
            case VIEW_TYPE_VIDEO:
                view = LayoutInflater.from(activity).inflate(R.layout.item_videolist_video, parent, false);
                return new VideoViewHolder(view);
            default:
                return null;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(videos.get(position), true);
        } else if (holder instanceof RetryViewHolder) {
            // Retry holder handles its own clicks
        } else if (holder instanceof LoadingViewHolder) {
            loadingHolder = (LoadingViewHolder) holder;
            // Clears any progress text left from an earlier page.
            loadingHolder.setMessage("");
        }
    }

    @Override
    public void onError(String errorMessage) {
        // The loading footer is removed and a retry footer inserted at the same position;
        // loadingMore stays set, so scrolling starts no fetch while the retry row is shown.
        notifyItemRemoved(videos.size());
        endReached = true;
        notifyItemInserted(videos.size());
    }

    @Override
    public void onSearchCancelled() {
    }

    @Override
    public void onResults(List<VideoItem> results) {
        loadingMore = false;
        int oldCount = videos.size();

        // An empty page ends paging and removes the loading footer.
        if (results.size() == 0) {
            noMoreResults = true;
            loadingMore = false;

            if (activity != null)
                notifyItemRemoved(oldCount);
        } else {
            // Rows are appended and announced only while an activity is set.
            if (activity != null) {
                // Remove old loading item
                notifyItemRemoved(oldCount);

                videos.addAll(results);
                // Each new row is announced singly, e.g. 20 old items and 10 results notify
                // positions 20 to 29.
                for (int i = oldCount; i < videos.size(); ++i)
                    notifyItemInserted(i);
            }
        }
    }

    void removeVideo(VideoItem videoItem) {
        // Located by equals, and the removal is announced at that position.
        int pos = videos.indexOf(videoItem);
        videos.remove(pos);
        notifyItemRemoved(pos);
    }

    @Override
    public void onProgress(String progress) {
        if (activity != null && loadingHolder != null)
            loadingHolder.setMessage(progress);
    }

    /**
     * Video row that follows its item's details fetch; visible tracks window attachment so a late
     * onVideoLoaded does not refill a detached row.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnAttachStateChangeListener, View.OnClickListener, VideoFetchTask.VideoFetchListener {

        VideoItem video;
        boolean visible = true;

        ImageView previewImage;
        TextView titleView,
                descriptionView,
                categoryView,
                durationView,
                dateView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            itemView.addOnAttachStateChangeListener(this);
            itemView.setOnClickListener(this);

            previewImage = (ImageView) itemView.findViewById(R.id.item_videolist_previewpicture);
            titleView = (TextView) itemView.findViewById(R.id.item_videolist_title);
            descriptionView = (TextView) itemView.findViewById(R.id.item_videolist_description);
            categoryView = (TextView) itemView.findViewById(R.id.item_videolist_category);
            durationView = (TextView) itemView.findViewById(R.id.item_videolist_duration);
            dateView = (TextView) itemView.findViewById(R.id.item_videolist_bcdate);

            if (!showPreviewPictures) {
                View container_previewpicture = itemView.findViewById(R.id.item_videolist_container_previewpicture);
                ((ViewGroup) container_previewpicture.getParent()).removeView(container_previewpicture);
                previewImage = null;
            }
        }

        private void openDetails() {
            Intent intent = new Intent(activity, VideoDetailsActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("videoItem", video);
            intent.putExtras(extras);
            intent.putExtra("isAdsEnabled", adsEnabled);
            SearchAnalytics.logVideoEvent("select_content", video, activity);
            activity.startActivity(intent);
        }

        void loadDetails(VideoItem videoItem) {
            VideoFetchTask task = new VideoFetchTask(activity, this);
            detailsTasks.put(videoItem, task);
            // The thread pool lets detail fetches for several rows run side by side.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoItem);
        }

        /**
         * checkReuse true, from onBindViewHolder, always refills; false, from onVideoLoaded,
         * refills only while the row is attached. video is reassigned either way.
         */
        public void bind(VideoItem v, boolean checkReuse) {
            video = v;
            if (visible || checkReuse) {
                titleView.setText(video.title);
                descriptionView.setText(video.description);
                categoryView.setText(video.category);

                if (video.duration >= 0) {
                    String durationStr;
                    if (video.duration < 60)
                        durationStr = activity.getResources().getString(R.string.videoitem_duration_format_seconds, video.duration);
                    else if (video.duration < 3600)
                        durationStr = activity.getResources().getString(R.string.videoitem_duration_format_minutes,
                                video.duration / 60,
                                video.duration % 60);
                    else
                        durationStr = activity.getResources().getString(R.string.videoitem_duration_format_hours,
                                video.duration / 3600,
                                video.duration % 3600 / 60,
                                video.duration % 60);

                    durationView.setText(durationStr);
                } else {
                    durationView.setText("");
                }

                if (video.broadcastDate.get(Calendar.YEAR) > 1970)
                    dateView.setText(DateFormat.format("dd.MM.yyyy", video.broadcastDate));
                else
                    dateView.setText("");

                // A fetch started by another holder now reports to this one, since this holder
                // shows its item.
                if (detailsTasks.containsKey(video))
                    detailsTasks.get(video).setListener(this);

                // No preview loads until details are in; the list preview is preferred over the
                // details one, the reverse of the details screen.
                String previewUri = null;

                // Load download urls if neccessary
                if (!video.detailsLoaded) {
                    if (video.loadingDetails) {
                        // Download loading already in progress, wait for it to complete
                    } else {
                        // No download urls exist and no loading in progress, start loading them
                        loadDetails(video);
                    }
                } else {
                    // Result is already available, update view with it
                    if (!video.listPreviewUrl.isEmpty())
                        previewUri = video.listPreviewUrl;
                    else if (!video.detailsPreviewUrl.isEmpty())
                        previewUri = video.detailsPreviewUrl;
                }

                if (showPreviewPictures) {
                    if (previewUri != null) {
                        try {
                            Glide.with(activity)
                                    .load(previewUri)
                                    .centerCrop()
                                    .into(previewImage);
                        } catch (NullPointerException | IllegalArgumentException e) {
                            // Ignore failures and leave the image unloaded
                        }
                    } else {
                        // previewImage is null when previews are hidden, so it is only used inside
                        // this check.
                        previewImage.setImageDrawable(null);
                    }
                }
            }
        }

        @Override
        public void onVideoCancelled(VideoItem videoItem) {

        }

        @Override
        public void onVideoFailed(VideoItem videoItem, String errorMessage) {
            // An item flagged detailsFailed is dropped from the list.
            if (videoItem.detailsFailed) {
                removeVideo(videoItem);
            }
        }

        @Override
        public void onVideoLoaded(VideoItem videoItem) {
            // The entry is removed first so bind does not hand the finished task a listener again.
            detailsTasks.remove(videoItem);
            bind(videoItem, false);
        }

        @Override
        public void onClick(View v) {
            int numDownloads = prefs.getInt("download_counter", 0);

            boolean show_interstitial = false;

            // Show an interstitial with a chance that grows with the number of downloads
            if (adsEnabled && interstitialAd.isLoaded()) {
                Random random = new Random();
                int r = random.nextInt(100);

                // r runs from 0 to 99: the ad shows for 34 of 100 values from 3 downloads, 51 from
                // 10 and 81 from 20.
                if (numDownloads >= 3 && r <= 33)
                    show_interstitial = true;
                else if (numDownloads >= 10 && r <= 50)
                    show_interstitial = true;
                else if (numDownloads >= 20 && r <= 80)
                    show_interstitial = true;
            }

            if (show_interstitial) {
                // With an ad shown, details open only after it is closed, and a new ad is
                // requested for the next click.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        openDetails();
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                    }
                });
                interstitialAd.show();
            } else {
                openDetails();
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            visible = true;
            // A row reattached without a rebind takes its running task back.
            if (video != null && detailsTasks.containsKey(video))
                detailsTasks.get(video).setListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            visible = false;
            // A row scrolled off screen stops receiving its task's callbacks until it is attached
            // again.
            if (video != null && detailsTasks.containsKey(video))
                detailsTasks.get(video).setListener(null);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        private TextView messageView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.item_videolist_loadingmsg);
        }

        public void setMessage(String message) {
            messageView.setText(message);
        }
    }

    private class RetryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Button retryButton;

        public RetryViewHolder(View view) {
            super(view);
            retryButton = (Button) view.findViewById(R.id.item_videolist_button_tryagain);
            retryButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The retry row is removed, and loadNextPage inserts a loading row at the same
            // position.
            endReached = false;
            notifyItemRemoved(videos.size());
            loadNextPage();
        }
    }
}
