/*
 * Test helpers that seed the database with users, comments and click history from a JSON file,
 * start MainActivity under Robolectric at a simulated location, and drive its menus and dialogs.
 * Asynchronous work is awaited with settle, which advances the main looper's clock and sleeps
 * briefly so background threads can post back. Most helpers end with a call to it. seed is meant
 * to run before launch, since the activity queries the users as soon as it is signed in.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.robolectric.fakes.RoboMenuItem
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import storepages.StorePageServer
import java.io.File
import java.time.Duration

/** Seeds the database stand-in from stubs/seed.json and starts MainActivity at its centre, as a device would. */
object AppWorld {
    /**
     * Read once, when the object is first used.
     */
    private val seed = JSONObject(File("stubs/seed.json").readText())
    val center = seed.getJSONArray("center").let { doubleArrayOf(it.getDouble(0), it.getDouble(1)) }

    fun seed() {
        // The store page server starts first, and its URL is published as the store.url system
        // property.
        System.setProperty("store.url", StorePageServer.start())
        val root = FirebaseDatabase.getInstance().reference
        // Clearing the root removes data left by earlier tests.
        root.removeValue()
        BillingClient.resetForTest()
        val now = System.currentTimeMillis()
        val users = seed.getJSONObject("users")
        for (uid in users.keys()) {
            val user = users.getJSONObject(uid)
            // Each key of the apps object becomes a map of packageName (the key) and name (its
            // value). A missing object gives an empty list.
            fun apps(key: String) = user.optJSONObject(key)?.let { apps ->
                apps.keys().asSequence().map { mapOf("packageName" to it, "name" to apps.getString(it)) }.toList()
            } ?: emptyList()
            val catalog = mutableMapOf<String, Any>("uid" to uid, "apps" to apps("apps"), "systemApps" to apps("systemApps"))
            // Example: minutesAgo 90 gives a lastOnline 5,400,000 ms before now, outside the hour
            // tab but inside the day and week tabs. Users without minutesAgo get no timestamp.
            if (user.has("minutesAgo")) catalog["timestamp"] = mapOf("lastOnline" to now - user.getLong("minutesAgo") * 60_000)
            root.child("users").child(uid).setValue(catalog)
            val location = user.getJSONArray("location")
            GeoFire(root.child("geofire")).setLocation(uid, GeoLocation(location.getDouble(0), location.getDouble(1))) { _, _ -> }
        }
        for (section in listOf("comments", "clickHistory")) {
            val entries = seed.getJSONObject(section)
            for (first in entries.keys()) for (second in entries.getJSONObject(first).keys()) {
                val entry = entries.getJSONObject(first).getJSONObject(second)
                val time = now - entry.getLong("minutesAgo") * 60_000
                val value: Map<String, Any> = if (section == "comments")
                    mapOf("comment" to entry.getString("comment"), "positive" to entry.getBoolean("positive"), "timestamp" to time)
                else mapOf("app" to mapOf("packageName" to second, "name" to second), "clickedOn" to time, "tab" to entry.getInt("tab"))
                // Dots become underscores in the keys, since database keys may not contain '.'.
                // The stored values keep their dots.
                root.child(section).child(first.replace('.', '_')).child(second.replace('.', '_')).setValue(value)
            }
        }
        // The writes are settled before any activity starts.
        settle()
    }

    val uid get() = FirebaseAuth.getInstance().currentUser!!.uid

    /** The stored value at a path, as a snapshot reads it. */
    fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        // One round usually brings the local read back. Null is returned if the answer has not
        // come yet.
        settle(1)
        return value
    }

    fun menu(activity: MainActivity, id: Int, checked: Boolean = false) {
        activity.onOptionsItemSelected(RoboMenuItem(id).apply { isChecked = checked })
        settle()
    }

    /** Picks an item of the dialog shown last. */
    fun pick(item: Int) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        // Three rounds cover the item's action and the purchase it starts.
        settle(3)
    }

    /** Subscribes as a user does: billing set to pay, then an option of the app's subscribe dialog. */
    fun subscribe(activity: MainActivity) {
        // The next purchase is set to succeed before the dialog opens.
        BillingClient.grantNextPurchaseForTest()
        menu(activity, R.id.subscribe_menu_option)
        // Item 2 is the third product, the subscription without _month. It is bought as a
        // subscription because its sku contains .subscriptions.
        pick(2)
    }

    /** The shown row of an app on the current page. */
    fun row(activity: Activity, name: String): View? = activity.findViewById<RecyclerView>(R.id.cardList).run {
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.appName).text == name }
    }

    fun launch(intent: Intent? = null): MainActivity {
        val app: Application = RuntimeEnvironment.getApplication()
        // The permission and a location stamped now let locate pick this location at once, without
        // the no-location fallback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = center[0]
            longitude = center[1]
            time = System.currentTimeMillis()
        })
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        awaitLoads(activity)
        return activity
    }

    /** Store pages load in the background: waits for them (10 s at most) and for the events they send. */
    fun awaitLoads(activity: MainActivity) {
        val deadline = System.currentTimeMillis() + 10_000
        // Runs at least once, and stops when no loading job is active or after 10 s of wall time.
        do settle(1) while (activity.getLoadingJobs().values.any { jobs -> jobs.values.any { it.isActive } } && System.currentTimeMillis() < deadline)
    }

    /** Runs the main looper, with its clock, until background work (store pages) has come back. */
    fun settle(rounds: Int = 20) = repeat(rounds) {
        // Each round advances the looper clock by 400 ms, so the default 20 rounds cover 8 s of
        // timers, such as the 300 ms regroup delay. The 30 ms sleeps give background threads real
        // time to post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(30)
    }

    /** What a tab lists for an app type: name to the row's users text. */
    fun apps(activity: MainActivity, type: Int, tab: Int): List<UserApp> {
        // Tab 3 reads the visited list, whatever the type.
        val list = if (tab == 3) activity.appList() else activity.appsByType().getValue(type).getValue(tab)
        return (0 until list.size()).map { list[it] }
    }

    /**
     * Maps each package to its count for the tab. Tab 3 has no count of its own, so it reads
     * freq[2].
     */
    fun rows(activity: MainActivity, type: Int, tab: Int) = apps(activity, type, tab).associate { it.packageName to it.freq[minOf(tab, 2)] }
}
