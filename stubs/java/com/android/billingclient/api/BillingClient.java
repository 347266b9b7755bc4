// Stand-in for the Google Play Billing Library (com.android.billingclient:billing), BillingClient:
// the few calls StoreFragment makes. There is no Play Store here: the connection and the catalog answer,
// but nothing is ever paid. Only a test's own call (setPurchasedForTest) may put a purchase on record.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<String> sPurchasedForTest = new ArrayList<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: records a purchase of productId, as if it had been paid on another device. */
    public static synchronized void setPurchasedForTest(String productId) {
        sPurchasedForTest.add(productId);
    }

    public static synchronized void clearPurchasesForTest() {
        sPurchasedForTest.clear();
    }

    private static synchronized List<Purchase> purchases(List<String> productIds) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (String productId : sPurchasedForTest) {
            if (productIds == null || productIds.contains(productId)) {
                purchases.add(new Purchase(productId));
            }
        }
        return purchases;
    }

    public boolean isReady() {
        return this.mReady;
    }

    /**
     * Marks the client ready and reports OK at once on the main thread. The real client binds to
     * the Play service and can answer with an error or a disconnect.
     */
    public void startConnection(final BillingClientStateListener listener) {
        this.mReady = true;
        this.mHandler.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        this.mReady = false;
    }

    /**
     * The params are ignored, so every purchase recorded by setPurchasedForTest comes back
     * whatever its product type. The real client returns only purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = purchases(null);
        this.mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId()));
        }
        this.mHandler.post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /**
     * No purchase screen opens. It returns BILLING_UNAVAILABLE unless a test recorded the product,
     * and otherwise posts that purchase to the listener. The real client shows Play's purchase
     * flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> productIds = new ArrayList<String>();
        for (BillingFlowParams.ProductDetailsParams detailsParams : params.getProductDetailsParamsList()) {
            productIds.add(detailsParams.getProductDetails().getProductId());
        }
        final List<Purchase> purchases = purchases(productIds);
        if (purchases.isEmpty()) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is not available");
        }
        this.mHandler.post(new Runnable() {
            public void run() {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this.mListener);
        }
    }
}
