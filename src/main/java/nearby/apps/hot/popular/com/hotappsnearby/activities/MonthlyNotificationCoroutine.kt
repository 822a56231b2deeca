/*
 * Calls the activity's subscribe with the "open_notification" and "monthly" tags and the monthly
 * product id, and the scope is not used.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import kotlinx.coroutines.CoroutineScope

class MonthlyNotificationCoroutine(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.subscribe("open_notification", "monthly", "nearby.apps.hot.popular.com.hotappsnearby.subscriptions.enable_map_and_remove_ads_month")
    }
}
