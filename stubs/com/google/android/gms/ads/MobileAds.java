// Stand-in for the Mobile Ads SDK: nothing is initialised and no ad is ever fetched here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
