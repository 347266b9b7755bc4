// Stand-in for the Google Play Billing Library, Purchase (see BillingClient): only made by a test's own call.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mProductId;

    Purchase(String productId) {
        this.mProductId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(this.mProductId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
