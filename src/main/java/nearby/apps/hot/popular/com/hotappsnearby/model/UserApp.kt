/*
 * Describes an installed app for Firebase storage by package name and label. The Exclude-marked
 * getters keep the system flag, timestamp, counters and derived values out of the written record,
 * and toMap likewise returns only the two name fields. The store link joins storeUrl, the package
 * name and the current locale.
 */
package nearby.apps.hot.popular.com.hotappsnearby.model

import com.google.firebase.database.Exclude
import nearby.apps.hot.popular.com.hotappsnearby.App

data class UserApp(var packageName: String = "",
                   var name: String = "",
                   @get:Exclude var systemApp: Boolean = false,
                   @get:Exclude var timestamp: Long = 0
                ) {
    @get:Exclude
    val freq = IntArray(3)

    @get:Exclude
    val playStoreURL: String get() {
        // App.getInstance() must be set before this call.
        return storeUrl + "/store/apps/details?id=" + packageName + "&hl=" +
                App.getInstance().resources.configuration.locale +
                "&referrer=utm_source%3Dhotappsnearby.com%26utm_medium%3Dapp"
    }

    @get:Exclude
    val type: Int get() {
        return if (systemApp) 1 else 0
    }

    fun toMap(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result["packageName"] = packageName
        result["name"] = name
        return result

    }

    companion object {
        /** The store's address; the system property store.url points it at another server. */
        @JvmStatic
        val storeUrl: String get() = System.getProperty("store.url") ?: "https://play.google.com"
    }

}
