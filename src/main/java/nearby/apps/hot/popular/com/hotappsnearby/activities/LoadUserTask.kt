/*
 * Saves a user's age in lastUsed and merges the user's apps and system apps into typedApps. For
 * each frequency slot that MainActivity.isFresh accepts for that age, it raises the app's count.
 * It then stores a map from package to type under the uid in usageByUser, and ProcessUserHandler
 * reads and removes that map.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class LoadUserTask(
    private val userActor: UserActorCoroutine,
    private val typedApps: MutableMap<Int, MutableMap<String, UserApp>>,
    private val lastUsed: MutableMap<String, Long>,
    private val usageByUser: MutableMap<String, ArrayList<Map<String, Int>>>
) : (AppCatalog, Long) -> Unit {

    override fun invoke(user: AppCatalog, age: Long) = loadUser(user, age)

    fun loadUser(user: AppCatalog, age: Long) {
        fun fetchAndInsertApp(uid: String, app: UserApp) {
            val pkgName = app.packageName
            if (pkgName == "com.google.android.instantapps.supervisor") return
            val old = typedApps.getValue(app.type)[pkgName]
            // The age for this uid is stored at the top of loadUser, so this lookup finds it.
            val last = lastUsed[uid] ?: return

            if (old == null) typedApps.getValue(app.type)[pkgName] = app
            // The first copy of a package is kept, and later users raise its counts. If two users
            // both have the app fresh in slot 0, freq[0] becomes 2.
            val target = old ?: app
            for (i in 0..2) {
                if (MainActivity.isFresh(userActor.activity, i, last)) {
                    target.freq[i]++
                }
            }
        }

        lastUsed[user.uid] = age
        val apps = user.apps
        val sysApps = user.systemApps
        // package name -> 0 for user apps, 1 for system apps
        val packageTypes = LinkedHashMap<String, Int>()
        apps?.forEach { app -> packageTypes[app.packageName] = 0; fetchAndInsertApp(user.uid, app) }
        sysApps?.forEach { app -> packageTypes[app.packageName] = 1; app.systemApp = true; fetchAndInsertApp(user.uid, app) }
        // Replaces any earlier entry for this uid with a one-element list.
        usageByUser[user.uid] = arrayListOf(packageTypes)
    }
}
