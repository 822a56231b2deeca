// Stand-in for Play Billing 1.x, used because it is not available here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.*;

/** Answers "unpaid": only a test's grantNextPurchaseForTest() lets one purchase succeed. */
public final class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3,
                ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6, ITEM_ALREADY_OWNED = 7;
        private BillingResponse() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp", SUBS = "subs";
        private SkuType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public BillingClient build() { return new BillingClient(Objects.requireNonNull(listener, "listener")); }
    }

    private static final String P = "nearby.apps.hot.popular.com.hotappsnearby.";
    /** Product table: sku -> price. */
    private static final Map<String, String> PRICES = Map.of(
            P + "products.remove_ads_forever", "$4.99", P + "products.pay_once", "$1.99",
            P + "subscriptions.enable_map_and_remove_ads", "$9.99",
            P + "subscriptions.enable_map_and_remove_ads_month", "$1.49",
            P + "subscriptions.enable_map_and_remove_ads_year", "$11.99",
            P + "subscriptions.monthly", "$0.99", P + "subscriptions.monthly699", "$6.99", P + "promote_app0", "$2.99");
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean grantNext;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored here, unlike Play Billing, which uses it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    /** Test-only: the next launchBillingFlow of a sku in the table succeeds, and the purchase stays owned. */
    public static synchronized void grantNextPurchaseForTest() { grantNext = true; }

    /** Test-only: forgets owned purchases and a pending grant. */
    public static synchronized void resetForTest() { grantNext = false; OWNED.clear(); }

    /**
     * Setup always succeeds here, posted to the main looper, and onBillingServiceDisconnected is
     * never called; Play Billing connects to the Play Store and can fail or drop.
     */
    public void startConnection(BillingClientStateListener l) {
        main.post(() -> { ready = true; l.onBillingSetupFinished(BillingResponse.OK); });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        boolean ok = ready;
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) if (PRICES.containsKey(sku)) found.add(new SkuDetails(sku, PRICES.get(sku)));
        main.post(() -> l.onSkuDetailsResponse(ok ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE, ok ? found : null));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        boolean ok = ready;
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : OWNED) if (ok && p.type.equals(skuType)) list.add(p);
        }
        return new Purchase.PurchasesResult(list);
    }

    /** Returns at once; the answer goes to the PurchasesUpdatedListener on the main looper. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku(), type = params.getSkuType() == null ? SkuType.INAPP : params.getSkuType();
        // Without a pending grant every flow here ends in USER_CANCELED and shows nothing, while
        // Play Billing opens its purchase screen.
        int code = BillingResponse.USER_CANCELED;
        Purchase bought = null;
        if (!ready) code = BillingResponse.SERVICE_UNAVAILABLE;
        else if (sku == null || !PRICES.containsKey(sku)) code = BillingResponse.ITEM_UNAVAILABLE;
        else synchronized (BillingClient.class) {
            if (grantNext) {
                grantNext = false;
                long now = System.currentTimeMillis();
                int n = OWNED.size() + 1;
                bought = new Purchase(sku, type, String.format(Locale.US, "GPA.%04d-%04d-%05d", Math.abs(sku.hashCode()) % 10000, n, now % 100000),
                        UUID.nameUUIDFromBytes((sku + now + n).getBytes()).toString(), now);
                OWNED.add(bought);
                code = BillingResponse.OK;
            }
        }
        int answer = code;
        List<Purchase> purchases = bought == null ? null : new ArrayList<>(List.of(bought));
        main.post(() -> listener.onPurchasesUpdated(answer, purchases));
        return code == BillingResponse.SERVICE_UNAVAILABLE ? code : BillingResponse.OK;
    }
}
