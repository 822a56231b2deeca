/*
 * Takes one app at a time and decides whether it goes to the screen or to a hidden map. If
 * installed apps are hidden and the app is installed, it is stored in the installed-hidden map for
 * its type. If unavailable apps are hidden and the app is unavailable, it is stored in the
 * unavailable-hidden map instead. Otherwise it is shown, once for each frequency slot it counts
 * in.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class AppSyncHandler(
    private val userActor: UserActorCoroutine,
    private val hiddenInstalledApps: MutableMap<Int, MutableMap<String, UserApp>>,
    private val hiddenUnavailableApps: MutableMap<Int, MutableMap<String, UserApp>>
) : (UserApp) -> Unit {

    override fun invoke(app: UserApp) = handleApp(app)

    fun handleApp(app: UserApp) {
        val pkgName = app.packageName
        // Computed once so the routing check and the display check below agree.
        val isInstalled = pkgName in MainActivity.installedPackages(userActor.activity)
        // Installed packages go to hiddenInstalledApps only while installed apps are hidden;
        // otherwise they are treated like any other app.
        if (MainActivity.hidesInstalledApps(userActor.activity) && isInstalled) {
            // getValue throws NoSuchElementException if no map exists for this app type.
            hiddenInstalledApps.getValue(app.type)[pkgName] = app
        }
        if (userActor.activity.hidesUnavailableApps() && userActor.activity.isUnavailable(app)) {
            hiddenUnavailableApps.getValue(app.type)[pkgName] = app
        }
        // Each slot is checked on its own, so freq = [3, 0, 1] sends AppAdded for slot 0 and slot
        // 2.
        for (i in 0..2) {
            if (app.freq[i] != 0 &&
                MainActivity.matchesFilter(userActor.activity, app, userActor.activity.currentFilter()) &&
                (!MainActivity.hidesInstalledApps(userActor.activity) || !isInstalled) &&
                (!userActor.activity.hidesUnavailableApps() || !userActor.activity.isUnavailable(app))
            ) {
                // UNDISPATCHED starts the send right away on the calling thread and hands it to
                // the main dispatcher only if send suspends.
                userActor.activity.lifecycleScope.launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
                    userActor.activity.uiEvents().send(MainActivity.UiEvent.AppAdded(app, i))
                }
            }
        }
    }
}
