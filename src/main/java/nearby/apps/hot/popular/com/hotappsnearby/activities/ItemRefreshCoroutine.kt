/*
 * Posts a RefreshItem command to the activity's command channel, so it must be called from a
 * coroutine.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

/**
 * Invocation to refresh item
 */
class ItemRefreshCoroutine (private val activity: MainActivity) {

    suspend fun runBlock() {
        activity.getCommands().send(MainActivity.MainCommand.RefreshItem)
    }

}
