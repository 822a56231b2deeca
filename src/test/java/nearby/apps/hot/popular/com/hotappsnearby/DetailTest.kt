/*
 * Robolectric tests for the app detail screen and the route into it from the main list. The detail
 * helper builds AppDetailActivity either from the intent that a row tap really starts or from a
 * hand-built intent with the same extras. It then switches the bottom navigation to the requested
 * tab and settles. Store pages and screenshot images load in the background, so the waiting
 * helpers call AppWorld.settle(1) up to 100 times until the adapter or a click listener appears.
 * The @After step clears the store directory property, the interstitial fill flag and the purchase
 * cache, which single tests set or add to and which would otherwise leak into later tests.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPointInterface
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import nearby.apps.hot.popular.com.hotappsnearby.views.CustomMapView
import nearby.apps.hot.popular.com.hotappsnearby.views.NestedListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.FirebaseHelper
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/** Jobs 11-15: open an app, details, comments, statistics, open in store. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @Before
    fun seed() {
        // Seeds the data and signs in anonymously before any screen is built, so the writes
        // checked below go to a signed-in user.
        AppWorld.seed()
        FirebaseAuth.getInstance().signInAnonymously()
    }

    @After
    fun reset() {
        System.clearProperty("storepages.dir")
        InterstitialAd.setFillForTest(false)
        FirebaseHelper.getPURCHASE_CACHE().clear()
    }

    /** Chat Example's detail screen: opened by tapping its row in [main], or else as a non-subscriber would get it. */
    private fun detail(tab: Int = 0, main: MainActivity? = null): AppDetailActivity {
        // With main given, the intent is the one the row tap started; otherwise the extras stand
        // in for it, with freq 3 and rating 4.3, which the details test reads back.
        val intent = main?.let { tap(it) } ?: Intent(RuntimeEnvironment.getApplication(), AppDetailActivity::class.java)
            .putExtra("pkg", "com.example.chat").putExtra("name", "Chat Example").putExtra("freq", "3")
            .putExtra("rating", "4.3").putExtra("rating_count", "12,480").putExtra("desc", "Talk with friends nearby")
        val activity = Robolectric.buildActivity(AppDetailActivity::class.java, intent).setup().get()
        // Tab 1 selects comments and any larger value selects statistics; tab 0 stays on the
        // details.
        if (tab > 0) activity.findViewById<BottomNavigationView>(R.id.bottomNavigationAppDetailView).selectedItemId =
            if (tab == 1) R.id.appCommentsFragment else R.id.appStatisticsFragment
        AppWorld.settle()
        // Only the details tab has the screenshot strip, so only it waits for the adapter.
        if (tab == 0) awaitScreenshots(activity)
        return activity
    }

    /** The details tab reads the store page in the background. */
    private fun awaitScreenshots(activity: AppDetailActivity) =
        repeat(100) { if (activity.findViewById<RecyclerView>(R.id.screenshots_recycler_view).adapter == null) AppWorld.settle(1) }

    /** Loaded screenshots can be tapped: waits for the image of the strip's item [i]. */
    private fun loadedShot(activity: AppDetailActivity, i: Int): ImageView {
        // getChildAt needs item i to be laid out already; the loop then waits until its image has
        // a click listener, which the tests treat as loaded.
        val shot = activity.findViewById<RecyclerView>(R.id.screenshots_recycler_view).getChildAt(i).findViewById<ImageView>(R.id.screenshot)
        repeat(100) { if (!shot.hasOnClickListeners()) AppWorld.settle(1) }
        return shot
    }

    private fun tap(main: MainActivity): Intent {
        // The !! makes the test fail at once when the row is missing; the returned intent is the
        // one the tap started.
        AppWorld.row(main, "Chat Example")!!.performClick()
        AppWorld.settle()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * A main activity that has completed a subscription, used to open the detail as a subscriber.
     */
    private fun subscriber() = AppWorld.launch().also { AppWorld.subscribe(it) }

    @Test
    fun openingAnAppStoresTheClickAndShowsAnAdOnEveryThirdClick() {
        val main = AppWorld.launch()
        // A user whose catalog changes while the app runs still counts once on the heatmap
        FirebaseDatabase.getInstance().getReference("users/near1/timestamp/lastOnline").setValue(System.currentTimeMillis())
        // After near1's lastOnline write, the heatmap extra must still hold 4 points, so that user
        // is not counted twice.
        AppWorld.settle()
        val opened = tap(main)
        assertEquals(AppDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("com.example.chat", opened.getStringExtra("pkg"))
        assertEquals("3", opened.getStringExtra("freq"))
        assertEquals(4, opened.getParcelableArrayListExtra<LatLng>("heatmap")!!.size)
        // The click is stored under the package name with dots turned into underscores, and
        // clickedOn must be a Long.
        val click = AppWorld.read("clickHistory/${AppWorld.uid}/com_example_chat") as Map<*, *>
        assertTrue(click["clickedOn"] is Long)
        // The first tap, with no interstitial fill, leaves the ad counter at 0.
        assertEquals(0, main.getAdCounter())

        // With fill turned on, three more taps raise the counter to 3, and each still starts an
        // activity.
        InterstitialAd.setFillForTest(true)
        repeat(3) {
            AppWorld.row(main, "Chat Example")!!.performClick()
            AppWorld.settle(5)
        }
        assertEquals(3, main.getAdCounter())
        // generateSequence drains the started-activity queue until it returns null; tap() already
        // took the first intent, so exactly 3 remain.
        assertEquals(3, generateSequence { shadowOf(main).nextStartedActivity }.count())
    }

    @Test
    fun detailsShowStorePageAndHideUsersOfSponsoredApps() {
        val activity = detail()
        assertEquals("4.3", activity.findViewById<TextView>(R.id.detail_rating).text.toString())
        assertEquals("3 users", activity.findViewById<TextView>(R.id.detail_numUsers).text.toString())
        val screenshots = activity.findViewById<RecyclerView>(R.id.screenshots_recycler_view)
        // The default store page for the package gives two screenshots.
        assertEquals(2, screenshots.adapter!!.itemCount)

        // A screenshot can be zoomed once its image has loaded
        loadedShot(activity, 0).performClick()
        val expanded = activity.findViewById<ImageView>(R.id.expanded_image)
        assertEquals(View.VISIBLE, expanded.visibility)
        // A down and an up at the same point 50 ms apart is a tap on the zoomed image, which hides
        // it once settled.
        val time = SystemClock.uptimeMillis()
        expanded.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        expanded.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        AppWorld.settle(3)
        assertEquals(View.GONE, expanded.visibility)

        // Back from the comments tab, the details are built again with the same screenshots
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationAppDetailView).selectedItemId = R.id.appCommentsFragment
        // Switching to comments and going back builds the details again, so the screenshot wait
        // must run again before counting.
        AppWorld.settle()
        activity.onBackPressed()
        AppWorld.settle()
        awaitScreenshots(activity)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.screenshots_recycler_view).adapter!!.itemCount)

        // With the package in the purchase cache it is sponsored: a non-subscriber sees an empty
        // user count, while a subscriber opening it by a tap still sees 3 users.
        FirebaseHelper.getPURCHASE_CACHE().add(UserApp("com.example.chat"))
        assertEquals("", detail().findViewById<TextView>(R.id.detail_numUsers).text.toString())
        assertEquals("3 users", detail(main = subscriber()).findViewById<TextView>(R.id.detail_numUsers).text.toString())
    }

    @Test
    fun flingOnAZoomedScreenshotOpensOnlyALoadedNeighbour() {
        // The temporary store directory links to the stub images and lists three screenshots, the
        // middle one a missing file; storepages.dir points the detail screen at it until reset
        // clears it.
        val store = Files.createTempDirectory("store")
        Files.createSymbolicLink(store.resolve("img"), Paths.get("stubs/store/img").toAbsolutePath())
        Files.writeString(store.resolve("com.example.chat.properties"), "screenshots=chat_shot1.png,missing.png,chat_shot2.png")
        System.setProperty("storepages.dir", store.toString())
        val activity = detail()
        // Waits for item 2 first, so the only screenshot left without an image is the missing one
        // at position 1.
        loadedShot(activity, 2)
        loadedShot(activity, 0).performClick()
        val expanded = activity.findViewById<ImageView>(R.id.expanded_image)
        val time = SystemClock.uptimeMillis()
        // Down at x=300, a move to 150 and up at 10, 10 ms apart, is a leftward fling toward the
        // next screenshot, position 1.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 10f).forEachIndexed { i, (action, x) ->
            expanded.dispatchTouchEvent(MotionEvent.obtain(time, time + 10L * i, action, x, 10f, 0))
        }
        AppWorld.settle(3)
        // The next screenshot did not load: the fling only zooms out
        assertEquals(View.GONE, expanded.visibility)
    }

    @Test
    fun commentsListNewestFirstAndVotesMoveBetweenCounts() {
        val activity = detail(tab = 1)
        // Three comments are expected, newest first with Works well at position 0, and 2 likes
        // against 1 dislike.
        val comments = activity.findViewById<NestedListView>(ResourceIds.ViewIds.listComments).adapter
        assertEquals(3, comments.count)
        assertEquals("Works well", (comments.getItem(0) as nearby.apps.hot.popular.com.hotappsnearby.model.Comment).comment)
        fun counts() = listOf(ResourceIds.ViewIds.likeCounterView, ResourceIds.ViewIds.dislikeCounterView)
            .map { activity.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("2", "1"), counts())

        // Each vote taps the like or dislike view, types into the dialog's input and confirms; the
        // text may be empty.
        fun vote(view: Int, text: String) {
            activity.findViewById<View>(view).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.inputEditText!!.setText(text)
            dialog.getActionButton(DialogAction.POSITIVE).performClick()
            AppWorld.settle(3)
        }
        vote(ResourceIds.ViewIds.likeView, "Great")
        // The vote is stored under the user's id with its text and positive flag; timestamp is
        // dropped before comparing because its value changes per run.
        assertEquals(mapOf("comment" to "Great", "positive" to true), (AppWorld.read("comments/com_example_chat/${AppWorld.uid}") as Map<*, *>) - "timestamp")
        assertEquals(listOf("3", "1"), counts())
        // A second vote, now a dislike, replaces the same entry, so likes fall from 3 to 2 and
        // dislikes rise from 1 to 2.
        vote(ResourceIds.ViewIds.dislikeView, "")
        assertEquals(mapOf("comment" to "", "positive" to false), (AppWorld.read("comments/com_example_chat/${AppWorld.uid}") as Map<*, *>) - "timestamp")
        assertEquals(listOf("2", "2"), counts())
    }

    @Test
    fun statisticsGraphViewsPerDayForSubscribersAndDrawTheHeatmap() {
        val activity = detail(tab = 2, main = subscriber())
        val series = activity.findViewById<GraphView>(ResourceIds.ViewIds.graph).series.single()
        // Three clicks (seeded 25 hours and 30 minutes ago, and the tap), padded with two empty days on either side
        val days = 4 + ChronoUnit.DAYS.between(LocalDateTime.now().minusMinutes(1500).toLocalDate(), LocalDate.now())
        // The x range is in milliseconds; adding 12 hours before dividing by 24 rounds it to whole
        // days. Example: clicks from yesterday and today give 1 day between them, plus 4 padding
        // days, so the range must be 5 days.
        assertEquals(days, TimeUnit.MILLISECONDS.toHours((series.highestValueX - series.lowestValueX).toLong()).plus(12) / 24)
        // The y values summed over the full range must be 3, one per click.
        assertEquals(3.0, series.getValues(series.lowestValueX, series.highestValueX).asSequence().sumOf { (it as DataPointInterface).y }, 0.0)
        assertEquals(View.GONE, activity.findViewById<View>(ResourceIds.ViewIds.viewsLabelProgressBar).visibility)
        var map: GoogleMap? = null
        // The map arrives asynchronously after a settle; its single tile overlay is the heatmap,
        // and zoom controls are off.
        activity.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView).getMapAsync { map = it }
        AppWorld.settle(1)
        assertEquals(1, map!!.tileOverlays.size)
        assertTrue(!map!!.uiSettings.isZoomControlsEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(ResourceIds.ViewIds.subscribeButtonDetailFragmentContainer).visibility)

        // Opened without a tap there is no subscription, so the graph has no series, and its
        // subscribe button starts MainActivity with subscribe=subscribe.
        val free = detail(tab = 2)
        assertTrue(free.findViewById<GraphView>(ResourceIds.ViewIds.graph).series.isEmpty())
        free.findViewById<View>(ResourceIds.ViewIds.subscribeButtonDetailFragment).performClick()
        val subscribe = shadowOf(free).nextStartedActivity
        assertEquals(MainActivity::class.java.name, subscribe.component!!.className)
        assertEquals("subscribe", subscribe.getStringExtra("subscribe"))
    }

    @Test
    fun fabOpensTheStorePage() {
        val activity = detail()
        activity.findViewById<View>(R.id.fab).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link uses the market scheme with the package as id, and more query parameters
        // follow the ampersand.
        assertTrue(store.dataString!!.startsWith("market://details?id=com.example.chat&"))
    }
}
