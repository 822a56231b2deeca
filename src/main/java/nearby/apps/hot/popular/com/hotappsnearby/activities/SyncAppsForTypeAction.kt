/*
 * Runs the check for one type on the caller, then launches one main-dispatcher coroutine per
 * matching app to do the move, so the lists change only after invoke has returned.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

/**
 * Moves apps out of typedApps' matching lists into hiddenUnavailableApps (type 1) or
 * hiddenInstalledApps (any other type).
 */
internal class SyncAppsForTypeAction(
    val actor: UserActorCoroutine,
    private val hiddenInstalledApps: Map<Int, MutableMap<String, UserApp>>,
    private val hiddenUnavailableApps: Map<Int, MutableMap<String, UserApp>>,
    private val typedApps: Map<Int, MutableMap<String, UserApp>>
) : (Int) -> Unit {

    override fun invoke(type: Int) {
        syncForType(type)
    }

    private fun syncForType(type: Int) {
        val target = if (type == 1) hiddenUnavailableApps else hiddenInstalledApps

        // Type 1 moves apps whose store page failed; other types move apps installed on this
        // device.
        typedApps.values.forEach { map ->
            map.values.forEach { app ->
                val shouldMove = when (type) {
                    1 -> actor.activity.isUnavailable(app)
                    else -> MainActivity.installedPackages(actor.activity).contains(app.packageName)
                }
                // return@forEach skips only this app and goes on with the next.
                if (!shouldMove) return@forEach

                // ATOMIC start means the move still begins even if lifecycleScope is cancelled
                // before the coroutine is dispatched.
                actor.activity.lifecycleScope.launch(
                    Dispatchers.Main,
                    CoroutineStart.ATOMIC
                ) {
                    // An app found in more than one of lists 0, 2 and 1 is removed from each, and
                    // the repeated put under the same package name just overwrites the entry.
                    listOf(0, 2, 1).forEach {
                        val list = actor.activity.appsByType().getValue(app.type).getValue(it)
                        if (list.indexOf(app) > -1) {
                            // remove drops only the first equal element.
                            list.remove(app)
                            target.getValue(app.type)[app.packageName] = app
                        }
                    }
                }
            }
        }
    }
}
