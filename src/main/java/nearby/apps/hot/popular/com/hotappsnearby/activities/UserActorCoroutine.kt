/*
 * Runs the actor loop behind the activity's commands: it builds the shared per-type maps and usage
 * state, hands them to every task and action, then runs the handler for each command in arrival
 * order until the channel closes. Hide commands move apps into a hidden map, Show commands pass
 * apps to appSyncHandler and clear the scanned hidden map, and the refresh commands regroup the
 * lists.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import kotlinx.coroutines.channels.ReceiveChannel
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class UserActorCoroutine(val activity: MainActivity) {

    suspend fun run(commands: ReceiveChannel<MainActivity.MainCommand>) {
        // Only keys 0 and 1 exist, so an app.type outside them makes the getValue calls in the
        // actions throw.
        val hiddenInstalledApps = mutableMapOf(
            0 to activity.userMaps(),
            1 to activity.userMaps()
        )

        val hiddenUnavailableApps = mutableMapOf(
            0 to activity.userMaps(),
            1 to activity.userMaps()
        )

        val typedApps = mutableMapOf(
            0 to activity.userMaps(),
            1 to activity.userMaps()
        )

        // lastUsed and usageByUser are shared by LoadUserTask and ProcessUserHandler, and
        // usageByUser also feeds RefreshUsageTask.
        val lastUsed = mutableMapOf<String, Long>()
        val usageByUser = mutableMapOf<String, ArrayList<Map<String, Int>>>()

        val signIn = SignInTask(this)
        val appSyncHandler = AppSyncHandler(this, hiddenInstalledApps, hiddenUnavailableApps)
        val groupApps = GroupAppsTask(this, typedApps, hiddenInstalledApps, hiddenUnavailableApps)
        val loadUser = LoadUserTask(this, typedApps, lastUsed, usageByUser)
        val refreshUsage = RefreshUsageTask(this, typedApps, usageByUser)
        val processUser = ProcessUserHandler(this, usageByUser, lastUsed, typedApps)
        val syncForType = SyncAppsForTypeAction(this, hiddenInstalledApps, hiddenUnavailableApps, typedApps)
        // appSyncHandler must already exist here, because this action calls it for each app it
        // releases.
        val pruneMissingApps = PruneMissingAppsAction(hiddenInstalledApps, hiddenUnavailableApps, appSyncHandler)
        val removeApp = RemoveAppFromMapsAction(typedApps, hiddenInstalledApps, hiddenUnavailableApps)

        try {
            // The loop suspends until the next command arrives; an exception from a handler ends
            // it, and the finally block still runs, as it does on cancellation or when the channel
            // closes.
            for (command in commands) {
                when (command) {
                    is MainActivity.MainCommand.TimedCommand -> loadUser(command.user, command.age)
                    is MainActivity.MainCommand.ProcessUserCommand -> processUser(command.user)
                    is MainActivity.MainCommand.ReloadCommand -> refreshUsage()
                    // Unavailable apps are hidden or shown with type 1, installed apps with type 0.
                    MainActivity.MainCommand.GroupApps -> groupApps()
                    MainActivity.MainCommand.HideUnavailable -> syncForType(1)
                    MainActivity.MainCommand.HideInstalled -> syncForType(0)
                    MainActivity.MainCommand.ShowUnavailable -> pruneMissingApps(1)
                    MainActivity.MainCommand.ShowInstalled -> pruneMissingApps(0)
                    MainActivity.MainCommand.SignIn -> signIn()
                    is MainActivity.MainCommand.RemoveAppCommand -> removeApp(command.app)
                    // A new search, a failed store page or a new user count regroups the lists
                    MainActivity.MainCommand.Refresh, MainActivity.MainCommand.Reset,
                    MainActivity.MainCommand.RefreshCount, MainActivity.MainCommand.RefreshItem,
                    MainActivity.MainCommand.RefreshState, MainActivity.MainCommand.RefreshStatus -> groupApps()
                }
            }
        } finally {
            // Signal that the actor has stopped, without suspending
            activity.stateChannel().offer(Unit)
        }
    }
}
