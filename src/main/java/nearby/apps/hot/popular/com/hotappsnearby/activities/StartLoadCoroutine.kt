/*
 * Sends UserEvent.Start on the activity's user-event channel, suspending if send must wait.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

internal class StartLoadCoroutine(private val activity: MainActivity) {

    suspend fun run() {
        activity.getUserEvents().send(MainActivity.UserEvent.Start)
    }
}
