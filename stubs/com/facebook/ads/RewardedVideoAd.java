// Stand-in for Facebook Audience Network's RewardedVideoAd: the stand-in network always has a
// video, so loadAd loads one and tells the listener onAdLoaded. show() plays it as the network
// would: onLoggingImpression at once, then, when it has run for VIDEO_LENGTH_MS,
// onRewardedVideoCompleted and onRewardedVideoClosed; it uses the video up. Callbacks are posted
// on the main thread; none come after destroy(). No video is drawn.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    /** How long a shown video plays before it is completed and closed. */
    public static final long VIDEO_LENGTH_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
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
            if (listener != null)
                listener.onLoggingImpression(this);
        });
        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        }, VIDEO_LENGTH_MS);
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    public static class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }

    public static class LoadAdConfig {
        private final RewardedVideoAdListener listener;

        private LoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
