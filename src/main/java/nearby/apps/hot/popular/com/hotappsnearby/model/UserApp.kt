package nearby.apps.hot.popular.com.hotappsnearby.model

import com.google.firebase.database.Exclude
import nearby.apps.hot.popular.com.hotappsnearby.App

data class UserApp(var packageName: String = "",
                   var name: String = "",
                   @get:Exclude var systemApp: Boolean = false,
                   @get:Exclude var timestamp: Long = 0
                ) {
    /**
     * Excluded from Firebase writes, so these three counts exist only in memory and start at zero.
     */
    @get:Exclude
    val freq = IntArray(3)

    @Exclude
    fun getPlayStoreURL(): String {
        // App.instance must be set before this call, or the !! throws.
        return "https://play.google.com/store/apps/details?id=" + packageName + "&hl=" +
                App.instance!!.resources.configuration.locale +
                "&referrer=utm_source%3Dhotappsnearby.com%26utm_medium%3Dapp"
    }

    @Exclude
    fun getType(): Int {
        return if (systemApp) 1 else 0
    }

    /**
     * Only packageName and name are written; systemApp, timestamp and freq never reach the
     * database.
     */
    fun toMap(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result["packageName"] = packageName
        result["name"] = name
        return result

    }

}
