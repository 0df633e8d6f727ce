// Stand-in for Facebook Audience Network's RewardedVideoAdListener: a rewarded video's callbacks,
// on the main thread.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
