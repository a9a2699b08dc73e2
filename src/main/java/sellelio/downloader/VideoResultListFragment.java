/*
 * Shows search results in a grid whose column count follows the screen width, with an optional
 * banner. Results and the search request come from the activity intent once and are kept, since
 * the instance is retained. Each new view gets a fresh VideoListAdapter over that same list, and
 * the adapter is given the current activity on attach and null on detach.
 */
package sellelio.downloader;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import sellelio.downloader.channel.SearchRequest;
import sellelio.downloader.channel.VideoItem;

public class VideoResultListFragment extends Fragment {

    RecyclerView recyclerView;
    private ArrayList<VideoItem> videos;
    private VideoListAdapter adapter;
    private SearchRequest searchOptions;
    private boolean adsEnabled = true;

    /**
     * Whole 280dp columns, rounded down, and at least one. e.g. 1080px at density 3.0 is 360dp,
     * giving 1; 1920px at 2.0 is 960dp, giving 3.
     */
    static int columnCount(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.max(1, (int) ((metrics.widthPixels / metrics.density) / 280.0f));
    }

    public static VideoResultListFragment newInstance() {
        VideoResultListFragment f = new VideoResultListFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter exists only after the first view creation.
        if (adapter != null)
            adapter.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (videos == null) {
            Bundle extras = getActivity().getIntent().getExtras();
            // The adapter appends pages into this list, so pages already loaded survive
            // recreation.
            videos = (ArrayList<VideoItem>) extras.getSerializable("videoResultList");
            searchOptions = (SearchRequest) extras.getSerializable("videoSearchOptions");
        }

        View view = inflater.inflate(R.layout.fragment_videoresultlist, container, false);
        adsEnabled = getActivity().getIntent().getBooleanExtra("isAdsEnabled", true);
        // Device models whose name contains "AFT" get no ads, whatever the intent extra says.
        if (Build.MODEL.contains("AFT")) adsEnabled = false;
        AdView adBanner = (AdView) view.findViewById(R.id.ad_banner);
        if (adsEnabled) {
            adBanner.loadAd(new AdRequest.Builder().build());
        } else {
            // Remove ad views if ads are disabled
            ((ViewGroup) adBanner.getParent()).removeView(adBanner);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount(getActivity())));
        // A new adapter per view, so its scroll listener is on the current RecyclerView.
        adapter = new VideoListAdapter(recyclerView, getActivity(), videos, searchOptions, adsEnabled);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the adapter from appending rows or showing progress while no activity is attached.
        if (adapter != null)
            adapter.setActivity(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
