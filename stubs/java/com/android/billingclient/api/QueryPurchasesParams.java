// Stand-in for the Google Play Billing Library, QueryPurchasesParams (see BillingClient).
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        this.mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mProductType;

        public Builder setProductType(String productType) {
            this.mProductType = productType;
            return this;
        }

        /**
         * A null type is kept here, where the library's build() throws.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(this.mProductType);
        }
    }
}
