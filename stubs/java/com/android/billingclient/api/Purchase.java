// Stand-in for Play Billing 1.x, used because it is not available here.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku, orderId, purchaseToken;
    final String type;
    private final long purchaseTime;

    /**
     * Built from plain fields here; Play Billing builds a Purchase from the purchase JSON and its
     * signature.
     */
    Purchase(String sku, String type, String orderId, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.type = type;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getPurchaseToken() { return purchaseToken; }
    public long getPurchaseTime() { return purchaseTime; }
    /** Subscriptions renew until cancelled; one-time products do not. */
    public boolean isAutoRenewing() { return BillingClient.SkuType.SUBS.equals(type); }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) { this.purchasesList = purchasesList; }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
