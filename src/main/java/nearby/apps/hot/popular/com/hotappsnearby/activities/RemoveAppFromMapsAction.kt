/*
 * Deletes an app's package name from the app.type entry of three maps; UserActorCoroutine passes
 * typedApps and both hidden maps.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

internal class RemoveAppFromMapsAction(
    private val first: Map<Int, MutableMap<String, UserApp>>,
    private val second: Map<Int, MutableMap<String, UserApp>>,
    private val third: Map<Int, MutableMap<String, UserApp>>
) : (UserApp) -> Unit {
    override fun invoke(app: UserApp) {
        // getValue throws on an unknown type, which skips the removals after it.
        first.getValue(app.type).remove(app.packageName)
        second.getValue(app.type).remove(app.packageName)
        third.getValue(app.type).remove(app.packageName)
    }
}
