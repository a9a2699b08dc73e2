/*
 * Logs one Firebase Analytics event per call for a video, typed "video", with its title, category
 * and channel name sent as item name, item category and item brand.
 */
package sellelio.downloader;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import sellelio.downloader.channel.VideoItem;

public class SearchAnalytics {

    static void logVideoEvent(String eventName, VideoItem video, Context context) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, video.title);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, video.category);
        params.putString(FirebaseAnalytics.Param.ITEM_BRAND, video.channel.getName());

        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

}
