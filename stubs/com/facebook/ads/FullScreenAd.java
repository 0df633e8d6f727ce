// Stand-in for Facebook Audience Network: what its interstitial and rewarded video ads share. The
// stand-in network always has an ad, so loadAd loads one and tells the listener onAdLoaded; each
// load reports to the listener of its own config, a load without one to none. show() plays the ad
// (the subclass says how) and uses it up. Callbacks are posted on the main thread; none come after
// destroy(). No ad is drawn.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class FullScreenAd<L extends AdListener> implements Ad {
    final Handler handler = new Handler(Looper.getMainLooper());
    L listener;
    private boolean loaded;

    public LoadConfigBuilder<L> buildLoadAdConfig() {
        return new LoadConfigBuilder<>();
    }

    public void loadAd(LoadAdConfig<L> config) {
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

    /**
     * Nothing is returned here, whereas the Audience Network's show() returns a boolean telling
     * whether the ad was shown.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        play();
    }

    abstract void play();

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    public static class LoadConfigBuilder<L extends AdListener> {
        private L listener;

        public LoadConfigBuilder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig<L> build() {
            return new LoadAdConfig<>(listener);
        }
    }

    public static class LoadAdConfig<L extends AdListener> {
        private final L listener;

        private LoadAdConfig(L listener) {
            this.listener = listener;
        }
    }
}
