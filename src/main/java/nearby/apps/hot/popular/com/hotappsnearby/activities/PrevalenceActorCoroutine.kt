/*
 * Actor body that keeps in memory every location where each package name was reported, and answers
 * queries for one package's locations. Messages are taken from the channel one at a time, so the
 * map is only touched by this loop.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.channels.ActorScope

class PrevalenceActorCoroutine : suspend (ActorScope<MainActivity.PrevalenceState>) -> Unit {

    override suspend fun invoke(scope: ActorScope<MainActivity.PrevalenceState>) {
        // Locations where each package has been seen, keyed by package name
        val prevalence = LinkedHashMap<String, MutableList<LatLng>>()
        for (state in scope.channel) {
            when (state) {
                is MainActivity.PrevalenceState.PrevalenceLoaded -> {
                    // A package found in both apps and systemApps gets the same location added
                    // twice.
                    val appLists = arrayOf(state.user.apps, state.user.systemApps).filterNotNull()
                    for (apps in appLists) {
                        for (app in apps) {
                            if (prevalence.get(app.packageName) == null) {
                                prevalence.put(app.packageName, mutableListOf(state.location))
                            } else {
                                prevalence.get(app.packageName)!!.add(state.location)
                            }
                        }
                    }
                }
                is MainActivity.PrevalenceState.PrevalenceQuery -> {
                    val locations = prevalence.get(state.packageName)
                    // The caller gets a copy, or null for a package never seen.
                    state.deferred.complete(locations?.toList())
                }
            }
        }
    }
}
