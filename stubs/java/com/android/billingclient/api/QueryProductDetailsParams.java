// Stand-in for the Google Play Billing Library, QueryProductDetailsParams (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    private final List<Product> mProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.mProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return this.mProductList;
    }

    public static class Builder {
        private List<Product> mProductList;

        public Builder setProductList(List<Product> productList) {
            this.mProductList = productList;
            return this;
        }

        /**
         * No check is made here, whereas the Play Billing Library's build() throws when the list
         * is missing or mixes product types.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(this.mProductList);
        }
    }

    public static class Product {
        private final String mProductId;
        private final String mProductType;

        private Product(String productId, String productType) {
            this.mProductId = productId;
            this.mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return this.mProductId;
        }

        public String getProductType() {
            return this.mProductType;
        }

        public static class Builder {
            private String mProductId;
            private String mProductType;

            public Builder setProductId(String productId) {
                this.mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.mProductType = productType;
                return this;
            }

            /**
             * A null id or type passes here, where the library's build() throws.
             */
            public Product build() {
                return new Product(this.mProductId, this.mProductType);
            }
        }
    }
}
