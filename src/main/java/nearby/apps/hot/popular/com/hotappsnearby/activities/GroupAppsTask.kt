package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

/**
 * Rebuilds the grouped view from typedApps and emits it in a single AppsGrouped event.
 */
class GroupAppsTask(
    private val userActor: UserActorCoroutine,
    private val typedApps: MutableMap<Int, MutableMap<String, UserApp>>,
    private val hiddenInstalledApps: MutableMap<Int, MutableMap<String, UserApp>>,
    private val hiddenUnavailableApps: MutableMap<Int, MutableMap<String, UserApp>>
) : () -> Unit {

    override fun invoke() = groupApps()

    /**
     * result has keys 0 and 1 only; an app whose type is neither makes getValue throw.
     */
    fun groupApps() {
        // app type -> frequency slot -> apps
        val result = mapOf(
            0 to mapOf(0 to LinkedHashSet<UserApp>(), 1 to LinkedHashSet<UserApp>(), 2 to LinkedHashSet<UserApp>()),
            1 to mapOf(0 to LinkedHashSet<UserApp>(), 1 to LinkedHashSet<UserApp>(), 2 to LinkedHashSet<UserApp>())
        )
        // Every app is revisited, so apps already stored in hiddenInstalledApps or
        // hiddenUnavailableApps are overwritten, not duplicated.
        typedApps.values.flatMap { it.values }.forEach { app ->
            val isInstalled = app.packageName in MainActivity.installedPackages(userActor.activity)
            if (MainActivity.hidesInstalledApps(userActor.activity) && isInstalled) {
                hiddenInstalledApps.getValue(app.type)[app.packageName] = app
            }
            if (userActor.activity.hidesUnavailableApps() && userActor.activity.isUnavailable(app)) {
                hiddenUnavailableApps.getValue(app.type)[app.packageName] = app
            }
            // The same exclusion rule as AppSyncHandler: apps routed to the hidden maps are kept
            // out of the frequency groups.
            if (MainActivity.matchesFilter(userActor.activity, app, userActor.activity.currentFilter()) &&
                (!MainActivity.hidesInstalledApps(userActor.activity) || !isInstalled) &&
                (!userActor.activity.hidesUnavailableApps() || !userActor.activity.isUnavailable(app))
            ) {
                for (i in 0..2) {
                    // LinkedHashSet keeps first-seen order and drops a repeat of an equal app
                    // within a slot.
                    if (app.freq[i] > 0) result.getValue(app.type).getValue(i).add(app)
                }
            }
        }

        userActor.activity.lifecycleScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            userActor.activity.uiEvents().send(MainActivity.UiEvent.AppsGrouped(result))
        }
    }
}
