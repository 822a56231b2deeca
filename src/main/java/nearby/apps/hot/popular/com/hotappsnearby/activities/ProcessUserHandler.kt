/*
 * Takes the per-package types that LoadUserTask stored for a user. For each package, it sends the
 * user's stored age in a FrequencyChanged event, then deletes the user's entry.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class ProcessUserHandler(
    private val userActor: UserActorCoroutine,
    private val usageByUser: MutableMap<String, ArrayList<Map<String, Int>>>,
    private val lastUsed: MutableMap<String, Long>,
    private val typedApps: MutableMap<Int, MutableMap<String, UserApp>>
) : (AppCatalog) -> Unit {

    override fun invoke(user: AppCatalog) = processUser(user)

    fun processUser(user: AppCatalog) {
        usageByUser[user.uid]?.forEach { map ->
            map.forEach { (pkg, type) ->
                if (pkg == "com.google.android.instantapps.supervisor") return@forEach
                // Packages of a user with no recorded age are skipped.
                val age = lastUsed[user.uid] ?: return@forEach
                userActor.activity.lifecycleScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
                    // The type saved for the package picks the map, and !! throws if the package
                    // is not in that map.
                    val app = typedApps.getValue(type)[pkg]!!
                    userActor.activity.uiEvents().send(MainActivity.UiEvent.FrequencyChanged(app, age))
                }
            }
        }
        // Runs even if a send is still suspended, so calling this twice for one uid sends events
        // only once.
        usageByUser.remove(user.uid)
    }
}
