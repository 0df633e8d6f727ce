// Stand-in for Facebook Audience Network's InterstitialAdListener: an interstitial's callbacks,
// on the main thread.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
