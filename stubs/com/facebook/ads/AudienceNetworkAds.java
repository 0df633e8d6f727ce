// Stand-in for Facebook Audience Network's AudienceNetworkAds: starts the stand-in ad network,
// which needs nothing but a log line (tag "AudienceNetworkAds").
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialized for " + context.getPackageName());
    }
}
