/*
 * Processes the launching intent unless the activity reports it as already handled. It first
 * starts a one-shot read of promotedApps. It then maps the intent's subscribe extra to a one-time
 * purchase, a weekly or monthly flow, the subscription screen or app promotion, each launched on
 * the main dispatcher. Nothing here marks the intent as handled.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.FirebaseHelper

class SubscribeIntentHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        handleIntentSubscription()
    }

    fun handleIntentSubscription() {
        if (!activity.isIntentHandled()) {
            //listen for the promoted apps
            FirebaseHelper.getDb().getReference("promotedApps").addListenerForSingleValueEvent(DefaultAppsListener(activity))
            //get intent extras
            activity.intent?.extras?.getString("subscribe")?.let {
                // A null intent, extras or subscribe value skips this when, and an unknown value
                // matches no branch, so no flow starts.
                when (it) {
                    //actions for each of the possible notifications
                    "once" -> activity.lifecycleScope.launch(Dispatchers.Main) {
                        activity.subscribe("open_notification", "once", "nearby.apps.hot.popular.com.hotappsnearby.products.pay_once")
                    }
                    "week" -> activity.lifecycleScope.launch(Dispatchers.Main, block = WeeklyNotificationCoroutine(activity))
                    "month" -> activity.lifecycleScope.launch(Dispatchers.Main, block = MonthlyNotificationCoroutine(activity))
                    "subscribe" -> activity.lifecycleScope.launch(Dispatchers.Main) {
                        activity.logEvent("open_subscribe_from_notification")
                        activity.subscribe()
                    }
                    "promote_app" -> activity.lifecycleScope.launch(Dispatchers.Main) {
                        activity.logEvent("open_promote_app_from_notification")
                        activity.promoteApp()
                    }
                }
            }
        }
    }
}
