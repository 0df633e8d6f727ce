// Stand-in for the billing library's BillingProcessor. It answers unpaid: initialize() reports
// onBillingInitialized, nothing is purchased, there are no store listings, and purchase() buys
// nothing and reports onBillingError with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE (3).
// Only a test's own call to recordPurchaseForTest records a purchase (then onProductPurchased
// follows); consumePurchase removes it. Purchases are kept by this processor only. Reports to
// the handler are posted on the main thread, as the store's answers come there.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final IBillingHandler handler;
    private final Map<String, TransactionDetails> purchases = new HashMap<>();
    private boolean initialized;

    /**
     * The license key is ignored here; the library's processor uses it to check the signature of
     * purchase data from the store.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void initialize() {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.onBillingInitialized();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPurchased(String productId) {
        return purchases.containsKey(productId);
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return purchases.get(productId);
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    public boolean purchase(Activity activity, String productId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        });
        return false;
    }

    public boolean consumePurchase(String productId) {
        return purchases.remove(productId) != null;
    }

    /**
     * Always false here, so no activity result is taken as a store answer; the library's processor
     * handles the result of its purchase flow request and returns true for it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        initialized = false;
    }

    /**
     * Test hook: records a successful purchase of productId (a random token, the context's
     * package name) as if the store had sold it, then calls the handler's onProductPurchased
     * directly on the caller's thread.
     */
    public TransactionDetails recordPurchaseForTest(String productId) {
        TransactionDetails details = new TransactionDetails(new PurchaseInfo(new PurchaseData(productId,
                UUID.randomUUID().toString(), context.getPackageName(), PurchaseState.PurchasedSuccessfully)));
        purchases.put(productId, details);
        handler.onProductPurchased(productId, details);
        return details;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
