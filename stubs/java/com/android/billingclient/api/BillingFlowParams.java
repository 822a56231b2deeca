// Stand-in for Play Billing 1.x, used because it is not available here.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private final String sku, type;

    private BillingFlowParams(String sku, String type) { this.sku = sku; this.type = type; }

    public static Builder newBuilder() { return new Builder(); }
    public String getSku() { return sku; }
    public String getSkuType() { return type; }

    public static final class Builder {
        private String sku, type;
        private Builder() {}
        public Builder setSku(String sku) { this.sku = sku; return this; }
        public Builder setType(String type) { this.type = type; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(sku, type); }
    }
}
