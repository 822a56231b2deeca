// Stand-in for Play Billing 1.x, used because it is not available here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) { this.skus = skus; }

    public static Builder newBuilder() { return new Builder(); }
    public List<String> getSkusList() { return skus; }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private Builder() {}
        public Builder setSkusList(List<String> skusList) { skus = new ArrayList<>(skusList); return this; }
        /**
         * Type dropped here; Play Billing queries only skus of the given type.
         */
        public Builder setType(String skuType) { return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(skus); }
    }
}
