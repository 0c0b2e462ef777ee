package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's SkuDetailsParams: which products of which type to query.
 */
public class SkuDetailsParams {
    final String skuType;
    final List<String> skusList;

    private SkuDetailsParams(String skuType, List<String> skusList) {
        this.skuType = skuType;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skusList;

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        /**
         * A missing type or SKU list is accepted here, while the library's build throws for
         * either.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
