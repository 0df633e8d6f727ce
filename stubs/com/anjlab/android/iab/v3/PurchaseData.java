// Stand-in for the billing library's PurchaseData: what the store says about one purchase.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public final String productId;
    public final String purchaseToken;
    public final String packageName;
    public final PurchaseState purchaseState;

    public PurchaseData(String productId, String purchaseToken, String packageName, PurchaseState purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
        this.purchaseState = purchaseState;
    }
}
