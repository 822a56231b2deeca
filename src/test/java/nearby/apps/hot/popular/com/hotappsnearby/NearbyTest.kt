/*
 * Robolectric tests that seed the AppWorld fixture before each test, launch the main activity and
 * check the outcome through AppWorld's readers: read() for a record at a store path, rows() for a
 * package-to-count map of one list type and time tab, and apps() for the ordered rows. Type 0 is
 * the user-app list and type 1 the system-app list.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.location.Location
import android.view.View
import com.google.firebase.database.DatabaseError
import nearby.apps.hot.popular.com.hotappsnearby.activities.LocationSetListener
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/** Jobs 1-3: start, nearby lists with counts per time window, row details from the store pages. */
@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    @Before
    fun seed() = AppWorld.seed()

    @Test
    fun startPublishesThisDeviceAndHidesTheSplash() {
        val activity = AppWorld.launch()
        val catalog = AppWorld.read("users/${AppWorld.uid}") as Map<*, *>
        assertEquals(AppWorld.uid, catalog["uid"])
        assertTrue((catalog["timestamp"] as Map<*, *>)["lastOnline"] is Long)
        assertEquals("nearby.apps.hot.popular.com.hotappsnearby", ((catalog["apps"] as List<*>)[0] as Map<*, *>)["packageName"])
        // The location is stored as a two-element list, latitude then longitude, under the key l
        // of the device's geofire entry.
        assertEquals(listOf(AppWorld.center[0], AppWorld.center[1]), (AppWorld.read("geofire/${AppWorld.uid}") as Map<*, *>)["l"])
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
    }

    @Test
    fun listsCountUsersInRangePerTimeWindow() {
        val activity = AppWorld.launch()
        // Counts grow with the tab, 1, 2 and 3 chat users in tabs 0 to 2, so each wider window
        // keeps the earlier users and adds more.
        assertEquals(1, AppWorld.rows(activity, 0, 0)["com.example.chat"])
        assertEquals(2, AppWorld.rows(activity, 0, 1)["com.example.chat"])
        assertEquals(3, AppWorld.rows(activity, 0, 2)["com.example.chat"])
        // The user 28 km away is outside the 10 km radius
        assertEquals(1, AppWorld.rows(activity, 0, 0)["com.example.music"])
        // Null means the package has no row at all in that list, not a row with zero users.
        assertNull(AppWorld.rows(activity, 0, 1)["com.example.weather"])
        // The keyboard has 2 users in list type 1 yet no row in type 0 even in tab 2, so it is
        // listed only among system apps.
        assertEquals(2, AppWorld.rows(activity, 1, 1)["com.example.system.keyboard"])
        assertNull(AppWorld.rows(activity, 0, 2)["com.example.system.keyboard"])
        // Rows are sorted by count
        assertEquals("com.example.chat", AppWorld.apps(activity, 0, 2).first { it.packageName.startsWith("com.example") }.packageName)
    }

    @Test
    fun usersTooOldOrWithoutLastOnlineAreArchived() {
        val activity = AppWorld.launch()
        for (uid in listOf("old", "noTime")) {
            assertTrue(AppWorld.read("deleted/$uid") is Map<*, *>)
            assertNull(AppWorld.read("geofire/$uid"))
        }
        // Only near2 counts for the camera: the archived user's copy is not counted
        assertEquals(1, AppWorld.rows(activity, 0, 2)["com.example.camera"])
        assertEquals(2, AppWorld.rows(activity, 0, 2)["com.example.notes"])
    }

    @Test
    fun failedLocationWriteIsLoggedAndRetried() {
        val activity = AppWorld.launch()
        val location = Location("test").apply {
            latitude = 1.0
            longitude = 2.0
        }
        // The listener is called directly with a failed result, as the database would report a
        // write that did not go through.
        LocationSetListener("retry", activity, location).onComplete("retry", DatabaseError.fromException(IOException("offline")))
        assertEquals(listOf(1.0, 2.0), (AppWorld.read("geofire/retry") as Map<*, *>)["l"])
        assertTrue(ShadowLog.getLogsForTag(activity.logTag).any { "geofire_set_location_error" in it.msg })
    }

    @Test
    fun rowsShowStoreDetailsAndDimUnavailableApps() {
        val activity = AppWorld.launch()
        val chat = AppWorld.row(activity, "Chat Example")!!
        // getAppInfo() holds one map per detail, keyed by package: index 0 the icon URL, 1 the
        // rating, 2 the description and 3 the rating count.
        assertEquals("4.3", activity.getAppInfo()[1]!!["com.example.chat"])
        assertEquals("12,480", activity.getAppInfo()[3]!!["com.example.chat"])
        assertEquals("Talk with friends nearby", activity.getAppInfo()[2]!!["com.example.chat"])
        assertTrue(activity.getAppInfo()[0]!!["com.example.chat"]!!.endsWith("/img/chat_icon.png"))
        assertEquals(1f, chat.alpha)
        assertEquals("1 user", chat.findViewById<android.widget.TextView>(R.id.numUsers).text.toString())

        val tab2 = activity.adapters()[0]!![2]!!
        val gone = (0 until tab2.itemCount).first { tab2.listToWatch[it].packageName == "com.example.gone" }
        // The load runs asynchronously, so awaitLoads must finish before isUnavailable is checked.
        tab2.loadAppDetails(gone)
        AppWorld.awaitLoads(activity)
        assertTrue(activity.isUnavailable(UserApp("com.example.gone")))
        assertFalse(activity.isUnavailable(UserApp("com.example.chat")))
    }
}
