// Stand-in for Facebook Audience Network's InterstitialAd (see FullScreenAd): show() plays it as
// the network would: onInterstitialDisplayed and onLoggingImpression at once,
// onInterstitialDismissed when it has run for AD_LENGTH_MS.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {
    /** How long a shown interstitial stays on screen before it is dismissed. */
    public static final long AD_LENGTH_MS = 1000;

    /**
     * Both arguments are ignored in this stub, whereas the Audience Network uses the placement ID
     * to request the ad.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    void play() {
        handler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
                listener.onLoggingImpression(this);
            }
        });
        handler.postDelayed(() -> {
            if (listener != null)
                listener.onInterstitialDismissed(this);
        }, AD_LENGTH_MS);
    }
}
