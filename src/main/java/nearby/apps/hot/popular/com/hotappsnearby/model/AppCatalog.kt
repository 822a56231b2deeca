package nearby.apps.hot.popular.com.hotappsnearby.model

/**
 * One user's published catalog under users/<uid>; timestamp holds "lastOnline". Defaults give
 * Firebase the no-argument constructor it needs.
 */
data class AppCatalog(
    var uid: String = "",
    var apps: ArrayList<UserApp> = ArrayList(),
    var systemApps: ArrayList<UserApp> = ArrayList(),
    var timestamp: HashMap<String, Any> = HashMap()
)
