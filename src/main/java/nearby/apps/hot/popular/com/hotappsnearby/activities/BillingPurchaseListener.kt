/*
 * Handles billing results for the main activity. A failed response is logged and shown as an
 * error. Each returned purchase may unlock the subscription and trigger a reload, store the app
 * being promoted, and record purchase details under the signed-in user. Each is also logged and
 * refreshes the list. The listener holds no state of its own and works only through the activity's
 * fields and helpers.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.database.ServerValue
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.R
import unnamed.FirebaseHelper

class BillingPurchaseListener(private val activity:MainActivity) : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(p0: Int, purchases: MutableList<Purchase>?) {
        // Any non-OK code, including a user cancel, returns here before the purchase list is read.
        if (p0 != BillingClient.BillingResponse.OK) {
            activity.logEvent("billing_fail", bundleOf("billing_response" to p0))
            activity.showMessage(activity.resources.getString(R.string.subscribe_fail))
            return
        }
        // A null list does nothing, and each purchase is handled on its own, so the success
        // message and list refresh repeat once per purchase.
        purchases?.forEach { purchase ->
            if (purchase.sku in FirebaseHelper.getProductIds()) {
                // The send suspends, so it is launched in the activity's lifecycle scope, while
                // subscribed is set at once, before the reload is received.
                activity.lifecycleScope.launch { activity.getCommands().send(MainActivity.MainCommand.ReloadCommand) }
                activity.subscribed = true
            }
            // The app goes under the user's uid, or under a newly pushed key when nobody is signed
            // in.
            if (purchase.sku == "nearby.apps.hot.popular.com.hotappsnearby.promote_app0" && activity.appToPromote != null) {
                val uid = activity.auth.currentUser?.uid
                val ref = FirebaseHelper.getDb().getReference("promotedApps").let {
                    activity.logEvent("app_promoted", bundleOf("uid" to uid, "pkgName" to activity.appToPromote!!.packageName))
                    if (uid != null) {
                        it.child(uid)
                    } else {
                        it.push().also {
                            activity.logEvent("app_promoted_unknown_uid", bundleOf("ref" to it, "pkgName" to activity.appToPromote!!.packageName))
                        }
                    }
                }
                ref.setValue(activity.appToPromote)
            }
            //Save purchase:
            val shortName = FirebaseHelper.getShort(purchase.sku)
            // Nothing is saved without a signed-in user, and setValue replaces the whole node
            // under that uid.
            activity.auth.currentUser?.uid?.apply {
                FirebaseHelper.getPurchasesRef().child(this).setValue(
                    hashMapOf<String, Any?>(
                        shortName to ServerValue.TIMESTAMP,
                        "purchaseToken" to purchase.purchaseToken,
                        "orderId" to purchase.orderId,
                        "purchaseTime" to purchase.purchaseTime,
                        "isAutoRenewing" to purchase.isAutoRenewing
                    )
                )
            }
            bundleOf("purchase_sku" to purchase.sku, "purchase_response_code" to p0).also {
                activity.logEvent("subscribe_success", it)
                activity.logEvent("subscribe_success_$shortName", it)
            }
            activity.showMessage(activity.resources.getString(R.string.subscribe_ok))

            activity.adapter.notifyDataSetChanged()
        }
    }
}
