/*
 * Finds the apps installed by users near the device and shows them in four pager tabs, each tab
 * with one list for user apps and one for system apps, plus search, a map of the users, purchases
 * and an interstitial ad. A load runs from locate, through the SignIn command, to onSignedIn,
 * which publishes this device and starts a query whose per-user reads are wrapped by current. Each
 * load is identified by the commands channel object itself. restart swaps in a new channel,
 * callbacks that captured the old one are dropped, and each unit on stateEvents starts a new actor
 * over whatever channel is current then. Coroutines pass work to each other over unlimited
 * channels, and regrouping, row additions and visited apps reach the SortedLists through
 * UiActorLoop.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.SortedList
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.bumptech.glide.Glide
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ServerValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.fragments.AppListFragment
import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import nearby.apps.hot.popular.com.hotappsnearby.screenshots.AppListAdapter
import unnamed.FirebaseHelper

/**
 * The launcher screen: nearby apps in four tabs (last hour, day, week, visited), fed by the
 * commands actor (UserActorCoroutine) and shown through the UI loop (UiActorLoop).
 */
class MainActivity : AppCompatActivity() {

    /**
     * Sent on userEvents. The collector in onCreate treats every kind the same: it hides the
     * splash and reschedules the count refresh.
     */
    sealed class UserEvent {
        object Start : UserEvent()
        object Refresh : UserEvent()
    }

    /**
     * Commands for the actor reading the current commands channel. This file sends SignIn,
     * RefreshCount, TimedCommand and the four hide/show toggles.
     */
    sealed class MainCommand {
        /**
         * In this file only startQuery sends one, carrying the featured user with an age of one
         * minute.
         */
        class TimedCommand(val user: AppCatalog, val age: Long) : MainCommand()
        class ProcessUserCommand(val user: AppCatalog) : MainCommand()
        class RemoveAppCommand(val app: UserApp) : MainCommand()
        object ReloadCommand : MainCommand()
        object GroupApps : MainCommand()
        object HideUnavailable : MainCommand()
        object HideInstalled : MainCommand()
        object ShowUnavailable : MainCommand()
        object ShowInstalled : MainCommand()
        object SignIn : MainCommand()
        object Refresh : MainCommand()
        object Reset : MainCommand()
        object RefreshCount : MainCommand()
        object RefreshItem : MainCommand()
        object RefreshState : MainCommand()
        object RefreshStatus : MainCommand()
    }

    /**
     * Consumed one at a time by UiActorLoop. AppsGrouped replaces all six type/tab lists, while
     * AppAdded and FrequencyChanged act on single rows.
     */
    sealed class UiEvent {
        class AppAdded(val app: UserApp, val slot: Int) : UiEvent()
        /**
         * UiActorLoop does not read the outer keys. Each inner map goes from a tab slot to the
         * apps listed there.
         */
        class AppsGrouped(val result: Map<Int, Map<Int, Set<UserApp>>>) : UiEvent()
        class FrequencyChanged(val app: UserApp, val age: Long) : UiEvent()
    }

    /**
     * Consumed by UiActorLoop: Show moves an app to the top of the visited tab, and Refresh runs
     * ItemRefreshCoroutine.
     */
    sealed class ContentEvent {
        object Refresh : ContentEvent()
        class Show(val app: UserApp) : ContentEvent()
    }

    /**
     * Every event, whatever its kind, turns worldwide off and restarts the load. A Selected with a
     * null location keeps the previous center.
     */
    sealed class LocationEvent {
        class Selected(val location: LatLng?) : LocationEvent()
        class DistanceUpdate(val distance: Int) : LocationEvent()
    }

    /**
     * UiActorLoop shows the app, then hides it again if it is unavailable and unavailable apps are
     * being hidden.
     */
    sealed class ListEvent {
        class DetailsLoaded(val app: UserApp) : ListEvent()
    }

    /**
     * Messages for prevalenceActor. A PrevalenceQuery carries the deferred through which its
     * answer, a possibly null list, is returned.
     */
    sealed class PrevalenceState {
        class PrevalenceLoaded(val user: AppCatalog, val location: LatLng) : PrevalenceState()
        class PrevalenceQuery(val packageName: String, val deferred: CompletableDeferred<List<Parcelable>?>) : PrevalenceState()
    }

    val logTag = "MainActivity"
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    // The fake user that carries the featured app
    val user = AppCatalog(uid = "featured")
    /**
     * Set when an app is picked in the promote dialog, just before the promotion purchase starts.
     */
    var appToPromote: UserApp? = null
    var connected = false
    /**
     * Appended to the subscribe dialog labels. While a price is null its label shows alone,
     * followed by a space.
     */
    var oncePrice: String? = null
    var monthlyPrice: String? = null
    var yearlyPrice: String? = null
    var subscribed = false
        set(value) {
            field = value
            // Every assignment launches StatusRefreshCoroutine, even one that keeps the same
            // value.
            lifecycleScope.launch { StatusRefreshCoroutine(this@MainActivity).runBlock() }
        }

    /**
     * A var, because restart replaces it. Code must read commands (or getCommands) at the moment
     * it sends rather than keep an old reference, since the channel's identity marks the current
     * load.
     */
    private var commands = Channel<MainCommand>(Channel.UNLIMITED)
    private val userEvents = Channel<UserEvent>(Channel.UNLIMITED)
    private val locationEvents = Channel<LocationEvent>(Channel.UNLIMITED)
    private val contentEvents = Channel<ContentEvent>(Channel.UNLIMITED)
    private val uiEvents = Channel<UiEvent>(Channel.UNLIMITED)
    private val listEvents = Channel<ListEvent>(Channel.UNLIMITED)
    private val refreshEvents = Channel<Unit>(Channel.UNLIMITED)
    private val stateEvents = Channel<Unit>(Channel.UNLIMITED)
    /**
     * Built on the lifecycle scope, so the actor ends with the activity.
     */
    val prevalenceActor = lifecycleScope.actor(block = PrevalenceActorCoroutine())

    /**
     * Names of the apps currently listed, possibly with repeats. UiActorLoop clears it on each
     * regroup, and search and promoteApp call distinct() on it.
     */
    val appNames = ArrayList<String>()
    // Completed once the lists were first grouped with a load's users all in, so the promote flow can offer their apps
    val listsShown = CompletableDeferred<Unit>()
    val packageNameByAppName = HashMap<String, String>()
    // 0 icon url, 1 rating, 2 short description, 3 rating count, 4 name; keyed by package
    private val appInfo = (0..4).associateWith { FirebaseHelper.newStringMap() }
    /**
     * Package name to true once its store page failed. isUnavailable treats a missing entry as
     * available.
     */
    private val unavailableApps = FirebaseHelper.newBooleanMap()
    /**
     * Four maps of background jobs keyed 0 to 3. The test helper awaitLoads waits until none of
     * their jobs is active.
     */
    private val loadingJobs = (0..3).associateWith { FirebaseHelper.newJobMap() }
    /**
     * Type 0 holds user apps and type 1 system apps, each with tabs 0 to 2. Every SortedList has
     * its own AppOrder, which both sorts the list and notifies the matching adapter.
     */
    private val appsByType = (0..1).associateWith { type -> (0..2).associateWith { tab -> SortedList(UserApp::class.java, AppOrder(type, tab)) } }
    /**
     * Tab 3 is a single list shared by both app types.
     */
    private val visitedApps = SortedList(UserApp::class.java, AppOrder(0, 3))
    /**
     * Assigned in onCreate after the lists exist. AppOrder only reads it when a list changes, so
     * the lists must stay empty until it is set.
     */
    private lateinit var adapters: Map<Int, Map<Int, AppListAdapter>>
    lateinit var adapter: PagerAdapter
    lateinit var suggestionAdapter: CursorAdapter
    private lateinit var billingClient: BillingClient
    private lateinit var interstitialAd: InterstitialAd
    private var adCounter = 0

    /**
     * 0 shows the user-app lists and 1 the system-app lists. Switching keeps the lists and only
     * rebuilds the pages.
     */
    private var appType = 0
    /**
     * The last search query. UiActorLoop reapplies it after each regroup, so the suggestions
     * follow the new names.
     */
    private var filter = ""
    private var hideInstalled = false
    private var hideUnavailable = false
    private var intentHandled = false
    /**
     * Installed package names, filled on first use by installedPackages and reused after that.
     */
    private var installed: Set<String>? = null
    private var location: Location? = null
    /**
     * Center of the geo query and of the map. locate sets it from the device location, and a
     * selected place replaces it.
     */
    private var center: LatLng? = null
    /**
     * Query radius, passed to GeoFire, which reads it in kilometres. The seek bar shows it as
     * progress radius - 1.
     */
    private var radius = 10
    /**
     * When true, startQuery reads every stored location instead of querying around center. Any
     * location event turns it off.
     */
    private var worldwide = false
    private var geoQuery: GeoQuery? = null
    private var map: GoogleMap? = null
    /**
     * Last known location of each user key in the current query. openMap draws them as markers.
     */
    private val userLocations = HashMap<String, GeoLocation>()
    // Reads the current load still waits for (its geo query counts as one until ready); none yet before the first load
    private var pendingReads = 1

    /**
     * Builds the lists and the pager and wires the controls. It then starts a consumer for each
     * channel before the first actor and the location request, so nothing sent early is left
     * unread.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val glide = Glide.with(this)
        // Each type gets its own adapters for tabs 0 to 2, and one visited adapter is added as tab
        // 3 to both types.
        adapters = (0..1).associateWith { type ->
            (0..2).associateWith { tab -> AppListAdapter(this, appsByType.getValue(type).getValue(tab), tab, glide) }
        }.let { byType ->
            val visited = AppListAdapter(this, visitedApps, 3, glide)
            // For example, adapters[0][3] and adapters[1][3] are the same object, so the visited
            // rows do not change when the app type changes.
            byType.mapValues { (_, tabs) -> tabs + (3 to visited) }
        }
        adapter = object : FragmentStatePagerAdapter(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Each of the four positions gets a fresh fragment for that tab index.
            override fun getItem(position: Int) = AppListFragment.newInstance(position)
            override fun getCount() = 4
            // Titles come from the tab_titles array, which needs at least four entries.
            override fun getPageTitle(position: Int): CharSequence =
                resources.getStringArray(R.array.tab_titles)[position]
            // Pages are rebuilt on every change, so they pick up the current adapters
            override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE
        }
        val pager = findViewById<ViewPager>(R.id.container)
        pager.adapter = adapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
        // A "tab" extra holding a number opens that page. Text that is not a number is ignored.
        intent?.extras?.getString("tab")?.toIntOrNull()?.let { pager.currentItem = it }

        // Suggestions show the name column of the cursors that search builds. The adapter starts
        // with no cursor.
        suggestionAdapter = SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
            arrayOf("name"), intArrayOf(android.R.id.text1), 0)
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        // Progress is radius minus one, and distanceFor adds the one back: radius 10 gives
        // progress 9.
        seekBar.progress = radius - 1
        seekBar.setOnSeekBarChangeListener(SeekBarListener(seekBar, this, DistanceFormatter(this)))
        // The worldwide view drops the radius query and restarts the load.
        findViewById<View>(R.id.worldwideViewButton).setOnClickListener {
            worldwide = true
            restart()
        }
        findViewById<View>(R.id.fabMap).setOnClickListener { openMap() }
        findViewById<View>(R.id.closeMapButton).setOnClickListener {
            findViewById<View>(R.id.mapContainer).visibility = View.GONE
        }
        findViewById<View>(R.id.centerButton).setOnClickListener {
            // Does nothing until a center is known.
            center?.let { CameraMover(it, this).moveCamera() }
        }
        // The MapView gets the saved state. map stays null until getMapAsync answers, and its
        // users check for that.
        findViewById<MapView>(R.id.map).run {
            onCreate(savedInstanceState)
            getMapAsync { map = it }
        }

        interstitialAd = InterstitialAd(this).apply {
            setAdUnitId(getString(R.string.interstitial_ad_unit_id))
            setAdListener(InterstitialRetryListener(this))
        }
        billingClient = BillingClient.newBuilder(this).setListener(BillingPurchaseListener(this)).build()
        // The block runs once billing setup reports back. isIntentHandled stays false until the
        // subscription intent has been handled here.
        billingClient.startConnection(BillingSetupListener(billingClient, this) {
            SubscribeIntentHandler(this).handleIntentSubscription()
            intentHandled = true
        })

        // The UI loop runs on Dispatchers.Main, so list changes and adapter notifications stay on
        // the main thread.
        val loop = UiActorLoop(this)
        // Not immediate: list changes never run inside a RecyclerView's layout pass
        lifecycleScope.launch(Dispatchers.Main) { loop.run() }
        // Each unit on stateEvents starts a new actor over the channel current at that moment,
        // clears the lists and, if signed in, queries again.
        lifecycleScope.launch { for (unit in stateEvents) startActor() }
        // Each unit runs one state refresh, in the order the units were sent.
        lifecycleScope.launch { for (unit in refreshEvents) StateRefreshCoroutine(this@MainActivity).runBlock() }
        lifecycleScope.launch {
            // The lists are regrouped once users stop arriving for a moment
            var regroup: Job? = null
            // Debounce: events at 0, 100 and 250 ms each cancel the wait before them, so
            // CountRefreshCoroutine runs once, at about 550 ms.
            for (event in userEvents) {
                findViewById<View>(R.id.splash).visibility = View.GONE
                regroup?.cancel()
                // A child of this collector, so cancelling the collector also cancels a pending
                // regroup.
                regroup = launch {
                    delay(300)
                    CountRefreshCoroutine(this@MainActivity).runBlock()
                }
            }
        }
        lifecycleScope.launch {
            for (event in locationEvents) {
                when (event) {
                    is LocationEvent.Selected -> event.location?.let { center = it }
                    is LocationEvent.DistanceUpdate -> radius = event.distance
                }
                worldwide = false
                restart()
            }
        }
        // The first actor reads the initial channel and skips the clearing and querying of a
        // restart. The query starts only from onSignedIn.
        startActor(false)
        // With permission already granted, the device is located now. Otherwise locate waits for
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locate()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, as only one permission is asked for. A denial leaves
        // the activity without a location and without sign-in.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) locate()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stored first, so later reads of intent see the new one.
        setIntent(intent)
        intent?.extras?.getString("tab")?.toIntOrNull()?.let { findViewById<ViewPager>(R.id.container).currentItem = it }
        // intentHandled is false only while the handler runs.
        intentHandled = false
        SubscribeIntentHandler(this).handleIntentSubscription()
        intentHandled = true
    }

    private fun locate() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Takes the newest last-known location across the enabled providers. A provider that
        // throws SecurityException is skipped.
        location = manager.getProviders(true).mapNotNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (e: SecurityException) {
                null
            }
        }.maxByOrNull { it.time }
        // With no location: tell the user, listen to the first enabled provider, and on its first
        // update stop listening and run locate again. If no provider is enabled, nothing more
        // happens.
        val here = location ?: return run {
            showMessage(getString(R.string.no_location))
            manager.getProviders(true).firstOrNull()?.let { provider ->
                manager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                    override fun onLocationChanged(fix: Location) {
                        manager.removeUpdates(this)
                        locate()
                    }
                })
            }
        }
        center = LatLng(here.latitude, here.longitude)
        // SignIn goes to the actor. onSignedIn follows once SignInTask's anonymous sign-in
        // succeeds.
        lifecycleScope.launch { commands.send(MainCommand.SignIn) }
    }

    /** Called by SignInTask: publishes this device's catalog and location, then loads the users around. */
    fun onSignedIn(uid: String) {
        // Returns quietly while no location is known.
        val here = location ?: return
        // Every installed package becomes a UserApp, marked as system when FLAG_SYSTEM is set. The
        // catalog stores user apps and system apps in separate lists.
        val apps = packageManager.getInstalledApplications(0).map {
            UserApp(it.packageName, it.loadLabel(packageManager).toString(), it.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        }
        // lastOnline is the server timestamp placeholder, which the database fills in at write
        // time.
        FirebaseHelper.getUsersRef().child(uid).setValue(AppCatalog(uid,
            ArrayList(apps.filter { !it.systemApp }), ArrayList(apps.filter { it.systemApp }),
            hashMapOf("lastOnline" to ServerValue.TIMESTAMP)))
        getGeoFire().setLocation(uid, GeoLocation(here.latitude, here.longitude), LocationSetListener(uid, this, here))
        FirebaseHelper.getRootRef().child("clickHistory").child(uid).addChildEventListener(ChildListener(this))
        FirebaseHelper.getGeofireRef().addListenerForSingleValueEvent(GeoSnapListener(this))
        // startQuery runs at once, without waiting for these writes.
        startQuery()
    }

    /** Stops the commands actor; its end is signalled on the state channel, which starts a fresh one. */
    private fun restart() {
        // Listeners come off first so the old query stops reporting users. Callbacks already
        // queued are dropped by their own load checks.
        geoQuery?.removeAllListeners()
        geoQuery = null
        // The new channel is in commands before the old one closes, so whatever follows the old
        // actor's end already sees the new channel.
        val old = commands
        commands = Channel(Channel.UNLIMITED)
        old.close()
    }

    /**
     * restarting is false only for the first call, from onCreate.
     */
    private fun startActor(restarting: Boolean = true) {
        val channel = commands
        // The channel is captured before launching, so this actor keeps reading the one that was
        // current at this call.
        lifecycleScope.launch { UserActorCoroutine(this@MainActivity).run(channel) }
        if (restarting) {
            // Clearing each SortedList directly notifies its adapter of the removals.
            appsByType.values.forEach { lists -> lists.values.forEach { it.clear() } }
            appNames.clear()
            userLocations.clear()
            if (auth.currentUser != null) startQuery()
        }
    }

    /** Hands data on to the listener only while the load that asked for it is the current one. */
    private fun current(listener: ValueEventListener): ValueEventListener {
        // The load is the channel current at registration. pendingReads counts this read until it
        // answers.
        val load = commands
        pendingReads++
        return object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Data from an older load is dropped. The answer still goes to answered, which
                // ignores it as well.
                if (commands === load) listener.onDataChange(snapshot)
                answered(load)
            }

            override fun onCancelled(error: DatabaseError) {
                // Errors reach the listener even when they belong to an older load.
                listener.onCancelled(error)
                answered(load)
            }
        }
    }

    /**
     * Example: a geo query that found two users holds pendingReads at 3, one for the query and one
     * per read. The two reads and onGeoQueryReady each take one off, and whichever comes last
     * sends RefreshCount. Answers from an older load leave the count alone.
     */
    private fun answered(load: Channel<MainCommand>) {
        // The last answer regroups the lists with every user of the load
        if (commands === load && --pendingReads == 0) lifecycleScope.launch { commands.send(MainCommand.RefreshCount) }
    }

    /** The current load has read all its users: their apps are in the next regroup. */
    fun usersLoaded() = pendingReads == 0

    /** Reads a user once for the worldwide view, for the current load. */
    fun readOnce(ref: DatabaseReference, listener: ValueEventListener) {
        // Counts toward pendingReads like every other read of the load.
        ref.addListenerForSingleValueEvent(current(listener))
    }

    private fun startQuery() {
        // The count restarts at zero. The geo query or the worldwide read adds its pending item
        // before any answer can arrive.
        pendingReads = 0
        // The featured user's counts start from zero on every load.
        user.apps.forEach { it.freq.fill(0) }
        // One minute is inside all three windows of isFresh: hour, day and week.
        if (user.apps.isNotEmpty()) lifecycleScope.launch { commands.send(MainCommand.TimedCommand(user, DateUtils.MINUTE_IN_MILLIS)) }
        if (worldwide) {
            // Worldwide mode reads every stored location once, and current counts that read as the
            // pending item.
            FirebaseHelper.getGeofireRef().addListenerForSingleValueEvent(current(PositionListener(this)))
            return
        }
        // Without a center no query starts, and pendingReads stays at zero.
        val here = center ?: return
        val load = commands
        // The query counts as pending until onGeoQueryReady, so reads that finish before it cannot
        // bring the count to zero early.
        pendingReads++
        geoQuery = getGeoFire().queryAtLocation(GeoLocation(here.latitude, here.longitude), radius.toDouble()).apply {
            addGeoQueryEventListener(object : GeoQueryEventListener {
                override fun onKeyEntered(key: String, location: GeoLocation) {
                    // Events of a superseded query are ignored.
                    if (commands !== load) return
                    userLocations[key] = location
                    // Each user entering adds one pending read through current.
                    FirebaseHelper.getUsersRef().child(key).addListenerForSingleValueEvent(current(UserSnapshotListener(this@MainActivity, key, location)))
                }

                // A user who leaves no longer counts: the lists reload, as on a radius change
                override fun onKeyExited(key: String) {
                    if (commands !== load) return
                    userLocations.remove(key)
                    // A user leaving restarts the whole load: the lists are cleared and the query
                    // runs again.
                    restart()
                }

                override fun onKeyMoved(key: String, location: GeoLocation) {
                    // Moves only update the marker position and are not checked against the load.
                    userLocations[key] = location
                }

                // Ready takes off the query's own pending count.
                override fun onGeoQueryReady() = answered(load)

                override fun onGeoQueryError(error: DatabaseError) {
                    // An error is only logged.
                    logEvent("geo_query_error", bundleOf("error_message" to error.message))
                }
            })
        }
    }

    private fun openMap() {
        // Without a subscription, the map button opens the subscribe dialog instead.
        if (!subscribed) {
            logEvent("open_subscribe_from_map")
            return subscribe()
        }
        findViewById<View>(R.id.mapContainer).visibility = View.VISIBLE
        map?.run {
            clear()
            // Markers are rebuilt from userLocations each time the map opens, titled with the user
            // key. Nothing is drawn while the map is not ready.
            userLocations.forEach { (key, l) -> addMarker(MarkerOptions().position(LatLng(l.latitude, l.longitude)).title(key)) }
        }
        center?.let { moveCamera(it.latitude, it.longitude) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        (menu.findItem(R.id.search).actionView as SearchView).run {
            // This is the same adapter whose cursor search swaps.
            suggestionsAdapter = suggestionAdapter
            setOnQueryTextListener(SearchQueryListener(this, this@MainActivity))
            setOnSuggestionListener(SearchSuggestionClickListener(this, this@MainActivity))
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.user_apps, R.id.system_apps -> {
                // The lists stay as they are. notifyDataSetChanged recreates every page because
                // getItemPosition answers POSITION_NONE.
                appType = if (item.itemId == R.id.system_apps) 1 else 0
                adapter.notifyDataSetChanged()
            }
            R.id.hide_installed_menu_option -> {
                // The new state is the opposite of the item's checked state before the tap. The
                // actor then gets the matching hide or show command.
                hideInstalled = !item.isChecked
                item.isChecked = hideInstalled
                lifecycleScope.launch { commands.send(if (hideInstalled) MainCommand.HideInstalled else MainCommand.ShowInstalled) }
            }
            R.id.hide_unavailable_menu_option -> {
                hideUnavailable = !item.isChecked
                item.isChecked = hideUnavailable
                lifecycleScope.launch { commands.send(if (hideUnavailable) MainCommand.HideUnavailable else MainCommand.ShowUnavailable) }
            }
            R.id.change_location_menu_option -> PlaceAutocomplete.show(this, PlaceSelectionHandler(this))
            R.id.subscribe_menu_option -> {
                logEvent("open_subscribe_from_menu")
                subscribe()
            }
            R.id.promote_app_option -> {
                logEvent("open_promote_app_from_menu")
                promoteApp()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Offers the products with the prices that billing setup found. */
    fun subscribe() {
        // Three products, in the order of the subscribe_options labels: a one-time purchase, then
        // two subscriptions.
        val skus = listOf("products.pay_once", "subscriptions.enable_map_and_remove_ads_month",
            "subscriptions.enable_map_and_remove_ads").map { "nearby.apps.hot.popular.com.hotappsnearby.$it" }
        // zip pairs labels with prices by index and stops at the shorter side.
        val labels = resources.getStringArray(R.array.subscribe_options)
            .zip(listOf(oncePrice, monthlyPrice, yearlyPrice)) { label, price -> "$label ${price ?: ""}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.subscribe)
            .setItems(labels.toTypedArray()) { _, which -> subscribe("subscribe", which.toString(), skus[which]) }
            .show()
    }

    /** Lets the user pick one of the listed apps to promote, then buys the promotion. */
    fun promoteApp() = lifecycleScope.launch {
        // Suspends until the lists have first been shown with a complete load, so the names are
        // neither empty nor partial.
        listsShown.await()
        // Names are de-duplicated and sorted, and the picked index is looked up in this same list.
        val names = appNames.distinct().sorted()
        AlertDialog.Builder(this@MainActivity)
            .setTitle(R.string.promote_app)
            .setItems(names.toTypedArray()) { _, which ->
                appToPromote = UserApp(packageNameByAppName.getValue(names[which]), names[which])
                // appToPromote holds the chosen app for the purchase that follows. This sku has no
                // .subscriptions. part, so it is bought as a one-time product.
                subscribe("promote_app", "promote", "nearby.apps.hot.popular.com.hotappsnearby.promote_app0")
            }
            .show()
    }

    /** Logs the event and starts buying the sku. */
    fun subscribe(event: String, type: String, sku: String) {
        logEvent(event, bundleOf("type" to type, "sku" to sku))
        // The sku decides the type: skus containing .subscriptions. are bought as subscriptions,
        // the rest as one-time products. For example, products.pay_once and promote_app0 go as
        // INAPP.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSku(sku)
            .setType(if (".subscriptions." in sku) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP).build())
    }

    fun logEvent(name: String, bundle: Bundle? = null) {
        Log.i(logTag, "event $name ${bundle ?: ""}")
    }

    fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    fun search(query: String) {
        filter = query
        val cursor = MatrixCursor(arrayOf("_id", "name"))
        // An empty query gives an empty cursor. Matching ignores case, so "map" finds "Maps".
        appNames.distinct().filter { query.isNotEmpty() && it.contains(query, true) }
            .forEachIndexed { i, name -> cursor.addRow(arrayOf<Any>(i, name)) }
        suggestionAdapter.changeCursor(cursor)
    }

    fun moveCamera(lat: Double, lng: Double) {
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), getZoomLevel()))
    }

    fun updateRadius(distance: Int) {
        radius = distance
    }

    /**
     * Progress 0 means radius 1. This is the inverse of seekBar.progress = radius - 1.
     */
    fun distanceFor(progress: Int) = progress + 1

    /**
     * Returns the channel current now. After a restart, an old reference points at a closed
     * channel.
     */
    fun getCommands() = commands
    fun getUserEvents() = userEvents
    fun getLocationEvents() = locationEvents
    fun contentChannel() = contentEvents
    fun uiEvents() = uiEvents
    fun getListChannel() = listEvents
    fun getRefreshChannel() = refreshEvents
    fun stateChannel() = stateEvents
    fun appsByType() = appsByType
    fun appList() = visitedApps
    fun adapters() = adapters
    fun currentAdapterKey() = appType
    /**
     * The tab 0 adapter of the app type shown now.
     */
    fun defaultAdapter() = adapters.getValue(appType).getValue(0)
    fun getAppInfo() = appInfo
    fun getUnavailableApps() = unavailableApps
    fun getLoadingJobs() = loadingJobs
    fun currentFilter() = filter
    fun currentTime() = System.currentTimeMillis()
    /**
     * Ready once Firebase has a signed-in user.
     */
    fun isReady() = auth.currentUser != null
    fun hidesUnavailableApps() = hideUnavailable
    fun isUnavailable(app: UserApp) = unavailableApps[app.packageName] == true
    fun isIntentHandled() = intentHandled
    /**
     * Each call returns a new, empty map that keeps insertion order.
     */
    fun userMaps(): MutableMap<String, UserApp> = LinkedHashMap()
    /**
     * A new GeoFire wrapper over the geofire reference on every call.
     */
    fun getGeoFire() = GeoFire(FirebaseHelper.getGeofireRef())
    fun getInterstitialAd() = interstitialAd
    fun getAdCounter() = adCounter
    fun setAdCounter(count: Int) {
        adCounter = count
    }
    fun onAppClicked() = logEvent("app_clicked")
    fun getMap() = map
    fun getZoomLevel() = 12f
    /**
     * Null until the map is ready.
     */
    fun getSelectedLocation() = map?.cameraPosition?.target

    /** Most users first in tabs 0..2, latest visit first in tab 3; rows follow their adapter. */
    private inner class AppOrder(private val type: Int, private val tab: Int) : SortedList.Callback<UserApp>() {
        /**
         * Example in tab 0: an app with freq[0] of 5 sorts before one with 3. Equal counts fall
         * back to package name, so two distinct packages never compare equal.
         */
        override fun compare(a: UserApp, b: UserApp): Int = when {
            // Tab 3 ignores counts and puts the later timestamp first.
            tab == 3 && a.timestamp != b.timestamp -> b.timestamp.compareTo(a.timestamp)
            tab < 3 && a.freq[tab] != b.freq[tab] -> b.freq[tab].compareTo(a.freq[tab])
            else -> a.packageName.compareTo(b.packageName)
        }

        /**
         * Same package means the same row. Adding it again replaces the entry in place, as long as
         * its sort key is unchanged.
         */
        override fun areItemsTheSame(a: UserApp, b: UserApp) = a.packageName == b.packageName
        /**
         * Contents never count as equal, so every replacement calls onChanged and the row is
         * rebound.
         */
        override fun areContentsTheSame(a: UserApp, b: UserApp) = false
        /**
         * Resolved at each notification because adapters is assigned only after the lists are
         * built. visitedApps uses type 0, whose tab 3 is the shared visited adapter.
         */
        private val rows get() = adapters.getValue(type).getValue(tab)
        override fun onInserted(position: Int, count: Int) = rows.notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = rows.notifyItemRangeRemoved(position, count)
        override fun onMoved(from: Int, to: Int) = rows.notifyItemMoved(from, to)
        override fun onChanged(position: Int, count: Int) = rows.notifyItemRangeChanged(position, count)
    }

    companion object {
        // How long ago a user may have been online to count in tabs 0, 1 and 2
        private val windows = longArrayOf(DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS)

        /**
         * slot is a tab index from 0 to 2. Example: an age of two hours fails slot 0 (one hour)
         * and passes slots 1 and 2.
         */
        fun isFresh(activity: MainActivity, slot: Int, age: Long) = age < windows[slot]

        /**
         * An empty filter matches everything. Otherwise the name must contain the filter, ignoring
         * case.
         */
        fun matchesFilter(activity: MainActivity, app: UserApp, filter: String) =
            filter.isEmpty() || app.name.contains(filter, true)

        fun hidesInstalledApps(activity: MainActivity) = activity.hideInstalled

        /**
         * The package manager is asked once. Later calls reuse the cached set, even if apps were
         * installed since.
         */
        fun installedPackages(activity: MainActivity): Set<String> = activity.installed
            ?: activity.packageManager.getInstalledApplications(0).map { it.packageName }.toSet().also { activity.installed = it }
    }
}
