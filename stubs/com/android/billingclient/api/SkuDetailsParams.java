// Stand-in for the Play Billing Library (see README): only what MainActivity calls; no store is reached.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            return this; // the stand-in sells in-app products alone
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
