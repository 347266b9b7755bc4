// Stand-in for the Google Play Billing Library, ProductDetails (see BillingClient).
package com.android.billingclient.api;

public class ProductDetails {
    private final String mProductId;

    ProductDetails(String productId) {
        this.mProductId = productId;
    }

    public String getProductId() {
        return this.mProductId;
    }
}
