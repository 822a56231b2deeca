package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

/**
 * Handles one incoming app: records it in the installed or synced maps and emits an AppAdded event
 * for each frequency slot it qualifies for.
 */
class AppSyncHandler(
    private val userActor: UserActorCoroutine,
    private val installedAll: MutableMap<Int, MutableMap<String, UserApp>>,
    private val syncedAll: MutableMap<Int, MutableMap<String, UserApp>>
) : (UserApp) -> Unit {

    override fun invoke(app: UserApp) = handleApp(app)

    fun handleApp(app: UserApp) {
        val pkgName = app.packageName
        val isSystem = pkgName in MainActivity.excludedPackages(userActor.activity)
        // Excluded packages go to installedAll only while sync is enabled; otherwise they are
        // treated like any other app.
        if (MainActivity.isSyncEnabled(userActor.activity) && isSystem) {
            installedAll.getValue(app.type)[pkgName] = app
        }
        if (userActor.activity.showRecent() && userActor.activity.isRecentApp(app)) {
            syncedAll.getValue(app.type)[pkgName] = app
        }
        // Slots 0..2 match the three entries of freq; one app can emit up to three AppAdded
        // events, one per nonzero slot.
        for (i in 0..2) {
            if (app.freq[i] != 0 &&
                MainActivity.matchesFilter(userActor.activity, app, userActor.activity.currentFilter()) &&
                (!MainActivity.isSyncEnabled(userActor.activity) || !isSystem) &&
                (!userActor.activity.showRecent() || !userActor.activity.isRecentApp(app))
            ) {
                // UNDISPATCHED runs the launch body immediately on the calling thread until send
                // first suspends.
                userActor.activity.lifecycleScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
                    userActor.activity.uiEvents().send(MainActivity.UiEvent.AppAdded(app, i))
                }
            }
        }
    }
}
