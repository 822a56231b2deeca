/*
 * Robolectric tests for the main list screen: each test seeds data and launches MainActivity in
 * start(), then changes the database, the menu, the search listeners, the seek bar or GeoFire
 * before counting rows. AppWorld.rows(activity, a, t) yields package-to-count maps, where the
 * first index picks the adapter set (0 for user apps and 1 for system apps, as the menu test
 * shows) and the second picks a tab, with tab 3 the visited list. Most checks are that reloads,
 * moves and repeated writes count each user once, and that the hide options remove rows and later
 * bring them back with their counts.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import nearby.apps.hot.popular.com.hotappsnearby.activities.DistanceFormatter
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.activities.SearchQueryListener
import nearby.apps.hot.popular.com.hotappsnearby.activities.SearchSuggestionClickListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

/** Jobs 4-10: visited tab, app type, hide toggles, search, radius, change location, worldwide, map. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Reassigned by tests that need a fresh launch after changing installed packages.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AppWorld.seed()
        activity = AppWorld.launch()
    }

    private fun visit(vararg packages: String) = packages.forEach {
        // The key replaces dots with underscores; updateChildren merges, so visiting a package
        // again updates its entry and server timestamp rather than adding a second one.
        FirebaseDatabase.getInstance().getReference("clickHistory/${AppWorld.uid}/${it.replace('.', '_')}")
            .updateChildren(mapOf("app" to mapOf("packageName" to it, "name" to it), "clickedOn" to ServerValue.TIMESTAMP, "tab" to 0))
    }

    @Test
    fun visitedTabListsOpenedAppsAndAsksNonSubscribersToSeeMore() {
        visit("com.example.chat", "com.example.notes", "com.example.music")
        AppWorld.settle()
        assertEquals(setOf("com.example.chat", "com.example.notes", "com.example.music"), AppWorld.rows(activity, 0, 3).keys)
        val visited = activity.adapters()[0]!![3]!!
        // Types 0, 0 and 1: a non-subscriber gets a see-more view at the third position instead of
        // an app, and after subscribing it becomes an app row.
        assertEquals(listOf(0, 0, 1), (0..2).map { visited.getItemViewType(it) })
        AppWorld.subscribe(activity)
        assertEquals(0, visited.getItemViewType(2))
        // Visiting chat again keeps 3 items but moves chat to the front, so the list follows the
        // latest click.
        visit("com.example.chat")
        AppWorld.settle()
        assertEquals(3, visited.itemCount)
        assertEquals("com.example.chat", visited.listToWatch[0].packageName)
    }

    @Test
    fun menuSwitchesBetweenUserAndSystemApps() {
        // System apps switch the current adapter key to 1 and set that set's first adapter on the
        // card list; user apps switch back to set 0.
        AppWorld.menu(activity, R.id.system_apps)
        assertEquals(1, activity.currentAdapterKey())
        assertSame(activity.adapters()[1]!![0], activity.findViewById<RecyclerView>(R.id.cardList).adapter)
        AppWorld.menu(activity, R.id.user_apps)
        assertSame(activity.adapters()[0]!![0], activity.findViewById<RecyclerView>(R.id.cardList).adapter)
    }

    @Test
    fun hideInstalledAppsHidesAndRestoresThem() {
        // Installing notes on the shadow package manager and launching again makes it installed,
        // so the hide option removes it from tabs 0 to 2 while chat keeps its count of 3.
        val info = PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        activity = AppWorld.launch()
        AppWorld.menu(activity, R.id.hide_installed_menu_option)
        assertTrue((0..2).all { AppWorld.rows(activity, 0, it)["com.example.notes"] == null })
        assertEquals(3, AppWorld.rows(activity, 0, 2)["com.example.chat"])
        AppWorld.menu(activity, R.id.hide_installed_menu_option, checked = true)
        // The device itself has it now, so the last hour counts it too
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.notes"])
    }

    @Test
    fun hideUnavailableAppsHidesAndRestoresThem() {
        val tab2 = activity.adapters()[0]!![2]!!
        // Loading the details of com.example.gone first lets the screen find it unavailable; it is
        // hidden, then returns with its count of 1 when the option is turned off.
        tab2.loadAppDetails((0 until tab2.itemCount).first { tab2.listToWatch[it].packageName == "com.example.gone" })
        AppWorld.awaitLoads(activity)
        AppWorld.menu(activity, R.id.hide_unavailable_menu_option)
        assertNull(AppWorld.rows(activity, 0, 2)["com.example.gone"])
        AppWorld.menu(activity, R.id.hide_unavailable_menu_option, checked = true)
        assertEquals(1, AppWorld.rows(activity, 0, 2)["com.example.gone"])
    }

    @Test
    fun searchFiltersByNameAndSuggestionsSearchTheName() {
        val searchView = SearchView(activity)
        // Typing cha leaves only chat on tab 2, and a query with no match leaves the tab empty.
        SearchQueryListener(searchView, activity).onQueryTextChange("cha")
        AppWorld.settle()
        assertEquals(setOf("com.example.chat"), AppWorld.rows(activity, 0, 2).keys)
        SearchQueryListener(searchView, activity).onQueryTextChange("no such app")
        AppWorld.settle()
        assertTrue(AppWorld.rows(activity, 0, 2).isEmpty())

        // The empty query clears the filter before suggestions are asked for; not matches Notes
        // Example only, and picking it puts that name in the search view and filters by it.
        SearchQueryListener(searchView, activity).onQueryTextChange("")
        AppWorld.settle()
        activity.search("not")
        assertEquals(1, activity.suggestionAdapter.count)
        SearchSuggestionClickListener(searchView, activity).onSuggestionClick(0)
        AppWorld.settle()
        assertEquals("Notes Example", searchView.query.toString())
        assertEquals(setOf("com.example.notes"), AppWorld.rows(activity, 0, 2).keys)
    }

    @Test
    fun radiusHintAndQueryFollowTheSeekBar() {
        // The unit follows the default locale: US turns 10 km into 6 miles and UK keeps 10 km; the
        // original locale is restored for later tests.
        val default = Locale.getDefault()
        Locale.setDefault(Locale.US)
        assertEquals("6 miles", DistanceFormatter(activity).formatDistance(10))
        Locale.setDefault(Locale.UK)
        assertEquals("10 km", DistanceFormatter(activity).formatDistance(10))
        Locale.setDefault(default)

        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // At progress 49 the hint shows and reads the formatted distance for 50.
        seekBar.progress = 49
        AppWorld.settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(ResourceIds.ViewIds.seekBarHintContainer).visibility)
        assertEquals(DistanceFormatter(activity).formatDistance(50), activity.findViewById<TextView>(ResourceIds.ViewIds.seekBarHint).text.toString())
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.music"])
        // At its smallest the radius leaves the user 1.5 km away out
        seekBar.progress = 0
        // At progress 0 the user 1.5 km away drops out, so chat's count on tab 2 falls from 3 to
        // 2.
        AppWorld.settle()
        assertEquals(2, AppWorld.rows(activity, 0, 2)["com.example.chat"])
    }

    @Test
    fun reloadsCountEachUserOnce() {
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val featured = unnamed.FirebaseHelper.getPURCHASE_CACHE().last().packageName
        seekBar.progress = 19
        // Runs only six main-looper tasks, so the load for progress 19 is still under way when the
        // radius changes; the counts after it must match a single load, with the featured app
        // still at 999.
        repeat(6) { shadowOf(Looper.getMainLooper()).runOneTask() }
        seekBar.progress = 49
        AppWorld.settle()
        assertEquals(3, AppWorld.rows(activity, 0, 2)["com.example.chat"])
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.music"])
        assertEquals(999, AppWorld.rows(activity, 0, 0)[featured])
    }

    @Test
    fun usersLeavingTheRadiusStopCountingAndCountOnceWhenBack() {
        fun moveNear1(lat: Double, lng: Double) {
            // Moves near1 through the activity's own GeoFire, and the settle lets the running
            // query see the move.
            activity.getGeoFire().setLocation("near1", GeoLocation(lat, lng)) { _, _ -> }
            AppWorld.settle()
        }
        // Out at latitude 38.98, near1 no longer counts: chat disappears from tab 0 and drops to 2
        // on tab 2; once back, near1 counts once again, giving 1 and 3.
        moveNear1(38.98, -9.1393)
        assertNull(AppWorld.rows(activity, 0, 0)["com.example.chat"])
        assertEquals(2, AppWorld.rows(activity, 0, 2)["com.example.chat"])
        moveNear1(38.7250, -9.1400)
        assertEquals(1, AppWorld.rows(activity, 0, 0)["com.example.chat"])
        assertEquals(3, AppWorld.rows(activity, 0, 2)["com.example.chat"])
    }

    @Test
    fun changeLocationRecentresTheQuery() {
        AppWorld.menu(activity, R.id.change_location_menu_option)
        val next = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(next).view as EditText).setText("40.4168,-3.7038")
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppWorld.settle()
        // Only the example packages are compared; at the new point chat and camera have one user
        // each.
        assertEquals(mapOf("com.example.chat" to 1, "com.example.camera" to 1), AppWorld.rows(activity, 0, 0).filterKeys { it.startsWith("com.example") })
    }

    @Test
    fun worldwideViewCountsUsersEverywhereOnce() {
        activity.findViewById<View>(R.id.worldwideViewButton).performClick()
        // The worldwide view counts users regardless of distance.
        AppWorld.settle()
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.chat"])
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.music"])
        // A user who publishes their catalog again still counts once
        FirebaseDatabase.getInstance().getReference("users/madrid/timestamp/lastOnline").setValue(System.currentTimeMillis())
        // An empty query change reloads the list after that lastOnline write, and chat must still
        // count 2.
        SearchQueryListener(SearchView(activity), activity).onQueryTextChange("")
        AppWorld.settle()
        assertEquals(2, AppWorld.rows(activity, 0, 0)["com.example.chat"])
    }

    @Test
    fun mapShowsNearbyUsersToSubscribers() {
        activity.findViewById<View>(R.id.fabMap).performClick()
        // For a non-subscriber the map button opens a dialog and leaves the map hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mapContainer).visibility)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        AppWorld.subscribe(activity)
        activity.findViewById<View>(R.id.fabMap).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapContainer).visibility)
        val map = activity.getMap()!!
        // Markers are titled by user id, and the current user's own marker is among them.
        assertEquals(setOf("near1", "near2", "near3", AppWorld.uid), map.markers.map { it.title }.toSet())
        assertEquals(38.7250, map.markers.single { it.title == "near1" }.position.latitude, 1e-9)
        // The camera is first moved to 0,0 so the center button visibly brings the target back to
        // AppWorld.center.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(com.google.android.gms.maps.model.LatLng(0.0, 0.0)))
        activity.findViewById<View>(R.id.centerButton).performClick()
        assertEquals(AppWorld.center[0], map.cameraPosition.target.latitude, 1e-9)
        activity.findViewById<View>(R.id.closeMapButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mapContainer).visibility)
    }
}
