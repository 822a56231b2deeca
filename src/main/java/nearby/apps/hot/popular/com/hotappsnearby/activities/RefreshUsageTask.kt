/*
 * Sends a FrequencyChanged event with an age of one minute for every app of the activity's user.
 * It then deletes that user's entry from usageByUser.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.text.format.DateUtils
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class RefreshUsageTask(
    private val userActor: UserActorCoroutine,
    private val typedApps: MutableMap<Int, MutableMap<String, UserApp>>,
    private val usageByUser: MutableMap<String, ArrayList<Map<String, Int>>>
) : () -> Unit {

    override fun invoke() = clearFakeUser()

    fun clearFakeUser() {
        // Events are sent on the main thread. The removal below can run before this coroutine
        // finishes if a send suspends.
        userActor.activity.lifecycleScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            val fakeApps = userActor.activity.user.apps

            for (app in fakeApps) {
                // Looks only in the type-0 map, and !! throws if an app is missing there.
                val ua = typedApps.getValue(0)[app.packageName]!!

                userActor.activity.uiEvents().send(
                    MainActivity.UiEvent.FrequencyChanged(ua, DateUtils.MINUTE_IN_MILLIS)
                )
            }
        }

        usageByUser.remove(userActor.activity.user.uid)
    }
}
