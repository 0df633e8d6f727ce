// Stand-in for Facebook Audience Network's InterstitialAd: the stand-in network always has an ad,
// so loadAd loads one and tells the listener onAdLoaded. show() plays it as the network would:
// onInterstitialDisplayed and onLoggingImpression at once, onInterstitialDismissed when it has
// run for AD_LENGTH_MS; it uses the ad up. A load without a listener keeps the earlier one.
// Callbacks are posted on the main thread; none come after destroy(). No ad is drawn.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** How long a shown interstitial stays on screen before it is dismissed. */
    public static final long AD_LENGTH_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        if (config.listener != null)
            listener = config.listener;
        handler.post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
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

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    public static class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }

    public static class LoadAdConfig {
        private final InterstitialAdListener listener;

        private LoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
