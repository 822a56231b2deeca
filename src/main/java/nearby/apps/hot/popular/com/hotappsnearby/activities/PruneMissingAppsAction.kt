/*
 * Hands appSyncHandler each app in the scanned hidden map that the other map lacks under the same
 * key, then empties every scanned inner map, so apps found in both are dropped without being
 * handled.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

/**
 * Type 1 compares hiddenUnavailableApps against hiddenInstalledApps; other types compare
 * hiddenInstalledApps against hiddenUnavailableApps.
 */
internal class PruneMissingAppsAction(
    private val hiddenInstalledApps: Map<Int, MutableMap<String, UserApp>>,
    private val hiddenUnavailableApps: Map<Int, MutableMap<String, UserApp>>,
    private val appSyncHandler: AppSyncHandler
) : (Int) -> Unit {

    override fun invoke(type: Int) {
        prune(type)
    }

    private fun prune(type: Int) {
        val current = if (type == 1) hiddenInstalledApps else hiddenUnavailableApps
        val other = if (type == 1) hiddenUnavailableApps else hiddenInstalledApps

        // getValue throws if current lacks a key t that other has.
        other.forEach { (t, u) ->
            u.forEach { (k, v) ->
                if (!current.getValue(t).containsKey(k)) {
                    appSyncHandler.handleApp(v)
                }
            }
        }

        // Clearing only after the loop avoids changing the maps while they are being iterated.
        other.values.forEach { it.clear() }
    }
}
