package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

/**
 * Type 1 compares newApps against oldApps; other types compare oldApps against newApps.
 */
internal class PruneMissingAppsAction(
    private val oldApps: Map<Int, MutableMap<String, UserApp>>,
    private val newApps: Map<Int, MutableMap<String, UserApp>>,
    private val appSyncHandler: AppSyncHandler
) : (Int) -> Unit {

    override fun invoke(type: Int) {
        prune(type)
    }

        private fun prune(type: Int) {
        val current = if (type == 1) oldApps else newApps
        val other = if (type == 1) newApps else oldApps

        other.forEach { (t, u) ->
            u.forEach { (k, v) ->
                if (!current.getValue(t).containsKey(k)) {
                    // Called for every app in the other map whose package is absent from the
                    // current map of the same type.
                    appSyncHandler.handleApp(v)
                }
            }
        }

        // The other map is emptied afterwards, so each prune starts the next comparison fresh.
        other.values.forEach { it.clear() }
    }
}
