// Stand-in for the billing library's SkuDetails: a product's store listing with its price text.
// There is no store listing here, so the stand-in billing processor never hands one out.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String priceText;

    public SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
