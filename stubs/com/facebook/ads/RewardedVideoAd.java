// Stand-in for Facebook Audience Network's RewardedVideoAd (see FullScreenAd): show() plays it as
// the network would: onLoggingImpression at once, then, when it has run for VIDEO_LENGTH_MS,
// onRewardedVideoCompleted and onRewardedVideoClosed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdListener> {
    /** How long a shown video plays before it is completed and closed. */
    public static final long VIDEO_LENGTH_MS = 1000;

    /**
     * Both arguments are ignored in this stub, whereas the Audience Network uses the placement ID
     * to request the video.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    @Override
    void play() {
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
}
