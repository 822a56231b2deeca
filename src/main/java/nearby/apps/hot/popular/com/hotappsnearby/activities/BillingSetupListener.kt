/*
 * Reacts to the billing client's connection result. On success it marks the activity connected and
 * starts two asynchronous price lookups, which fill the activity's one-time, monthly and yearly
 * price fields when they return. It then scans the purchases already owned, both in-app and
 * subscription, to set the subscribed flag, and finally calls onSetup. On a failed setup only a
 * log line is written and onSetup is not called. A later disconnect clears the connected flag.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import unnamed.FirebaseHelper

class BillingSetupListener(
   private val billingClient: BillingClient,
   private val activity: MainActivity,
   private val onSetup: () -> Unit
) : BillingClientStateListener {
    override fun onBillingSetupFinished(responseCode: Int) {
        Log.d(activity.logTag, "Billing setup finished with code $responseCode")
        // A code of 0 is the billing library's OK response; any other value takes the else branch,
        // which leaves connected untouched.
        if (responseCode == 0) {
            activity.connected = true
            val skuOnce = "nearby.apps.hot.popular.com.hotappsnearby.products.pay_once"

            val skuDetailsParamsOnce = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(skuOnce))
                .setType(SkuType.INAPP)
                .build()

            val onceListener = object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(responseCode: Int, list: List<SkuDetails>?) {
                    if (responseCode == 0) {
                        list?.run {
                            // Only the first entry whose sku matches is used; if none matches or
                            // the list is null, oncePrice keeps its previous value.
                            firstOrNull { skuDetails -> skuDetails.sku == skuOnce }?.run {
                                activity.oncePrice = price
                            }
                        }
                    }
                }
            }
            //price
            billingClient.querySkuDetailsAsync(skuDetailsParamsOnce, onceListener)

            // The third sku in this query has no branch in the listener below, so its price is
            // fetched but never stored.
            val skuDetailsParamsSubs = SkuDetailsParams.newBuilder()
                .setSkusList(
                    listOf(
                        "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads_month",
                        "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads",
                        "nearby.apps.hot.popular.com.hotappsnearby.promote_app0"
                    )
                )
                .setType(SkuType.SUBS)
                .build()

            val subListener = object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(responseCode: Int, list: List<SkuDetails>?) {
                    if (responseCode == 0) {
                        list?.run {
                            // The when has no else branch, so any sku other than the monthly and
                            // yearly ones is skipped.
                            forEach { skuDetails ->
                                when (skuDetails.sku) {
                                    "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads_month" -> {
                                        activity.monthlyPrice = skuDetails.price
                                    }
                                    "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads" -> {
                                        activity.yearlyPrice = skuDetails.price
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //price
            billingClient.querySkuDetailsAsync(skuDetailsParamsSubs, subListener)
            //existing purchases
            listOf(
                //in app products
                billingClient.queryPurchases(SkuType.INAPP),
                //subscriptions
                billingClient.queryPurchases(SkuType.SUBS)
            ).forEach { purchasesResult ->
                purchasesResult.purchasesList.forEach { purchase ->
                    if (FirebaseHelper.getProductIds().contains(purchase.sku)) {
                        // Any single owned sku found in the helper's product id list is enough;
                        // nothing here ever sets subscribed back to false.
                        activity.subscribed = true
                    }
                }
            }
            // Called after the purchase scan, so subscribed is settled by then, but the two price
            // callbacks may not have arrived yet.
            onSetup()
        } else {
            Log.d(activity.logTag, "Billing setup failed with code $responseCode")
        }
    }

   override fun onBillingServiceDisconnected() {
       // Only the flag is cleared here; no reconnect is started.
       activity.connected = false
    }
}
