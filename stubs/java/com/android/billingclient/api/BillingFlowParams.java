// Stand-in for the Google Play Billing Library, BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    private final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<ProductDetailsParams> getProductDetailsParamsList() {
        return this.mProductDetailsParamsList;
    }

    public static class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * build() here accepts a null or empty list without a check, unlike the Play Billing
         * Library, whose build() throws when no product details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this.mProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {
        private final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public ProductDetails getProductDetails() {
            return this.mProductDetails;
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(this.mProductDetails);
            }
        }
    }
}
