/*
 * Shows, for the package named by the host detail activity, a heatmap on an embedded map and a
 * line graph of clicks per day read from the Firebase "clickHistory" node. A child listener
 * attached in onCreateView scans each added child for entries keyed by that package and sends
 * their clickedOn timestamps into an actor. The actor runs on the main dispatcher within the view
 * lifecycle. It keeps a per-day count map across messages, builds a sorted series off the main
 * thread and redraws the graph only for subscribed users. The fragment forwards its lifecycle
 * calls to the map view and detaches the listener in onDestroyView.
 */
package nearby.apps.hot.popular.com.hotappsnearby.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.jjoe64.graphview.DefaultLabelFormatter
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.LineGraphSeries
import com.jjoe64.graphview.series.DataPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nearby.apps.hot.popular.com.hotappsnearby.ResourceIds
import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.views.CustomMapView

import org.joda.time.Instant

import java.util.Date
import java.util.concurrent.TimeUnit

class AppStatisticsFragment : Fragment() , OnMapReadyCallback {

    /**
     * Resolved on first use, which is inside the listener; the cast throws if the host is not an
     * AppDetailActivity.
     */
    private val packageName by lazy {
        (activity as AppDetailActivity).pkg
    }
    private val clickHistoryRef = FirebaseDatabase.getInstance().reference.child("clickHistory")
    /**
     * Assigned in onCreateView before the listener is attached, so every send from the listener
     * finds it initialized.
     */
    private lateinit var graphActor: SendChannel<ClickState>

    /**
     * The single message type the graph actor accepts, carrying a click time in epoch
     * milliseconds.
     */
    sealed class ClickState {
        class ClickedOn(val clickedOn : Long) : ClickState()
    }

    private val clickHistoryEventListener = object : ChildEventListener {
        override fun onChildAdded(p0: DataSnapshot, p1: String?) {
            // Launched in the view lifecycle scope, so pending sends are cancelled once the view
            // is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                for (dataSnapshot in p0.getChildren()) {
                    // Realtime Database keys cannot contain dots, so the package is matched with
                    // dots turned into underscores; for example "com.example.app" matches the key
                    // "com_example_app".
                    val packageKey = dataSnapshot.key
                    // Only children whose key equals this screen's package in that form are
                    // counted; all other entries under the snapshot are skipped.
                    if (packageKey == packageName.replace('.', '_')) {
                        // Whole numbers stored in the database arrive as Long, which this cast
                        // expects.
                        val clickedOn = dataSnapshot.child("clickedOn").getValue() as Long
                        graphActor.send(ClickState.ClickedOn(clickedOn))
                    }
                }
            }
        }

        override fun onChildChanged(p0: DataSnapshot, p1: String?) {
        }

        override fun onChildRemoved(p0: DataSnapshot) {

        }

        override fun onChildMoved(p0: DataSnapshot, p1: String?) {
        }

        override fun onCancelled(p0: DatabaseError) {

        }
    }

    /**
     * Turns off the map's zoom, location and toolbar controls. The heatmap overlay is added only
     * if the host activity already holds heatmap data when the map becomes ready.
     */
    override fun onMapReady(p0: GoogleMap?) {
        p0?.let {
            val uiSettings = p0.uiSettings
            uiSettings.setZoomControlsEnabled(false)
            uiSettings.setMyLocationButtonEnabled(false)
            uiSettings.setMapToolbarEnabled(false)
            (activity as? AppDetailActivity)?.let { appDetailActivity ->
                appDetailActivity.heatmap?.let{
                    p0.addTileOverlay(
                        TileOverlayOptions()
                            .tileProvider(HeatmapTileProvider.Builder().data(it).build())
                    )
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // An actor handles one message at a time, in order. While withContext runs, the next click
        // waits, so the day map below is never touched by two coroutines at once. The unlimited
        // buffer means sends from the listener never suspend.
        graphActor = viewLifecycleOwner.lifecycleScope.actor(Dispatchers.Main, Channel.UNLIMITED){
            val map = mutableMapOf<Date,DataPoint>()
            for (clickState in this.channel) {
               when(clickState) {
                   is ClickState.ClickedOn -> {
                           // Both progress bars are hidden as soon as any matching click arrives.
                           view?.findViewById<ProgressBar?>(ResourceIds.ViewIds.viewsLabelProgressBar)?.isGone = true
                           view?.findViewById<ProgressBar?>(ResourceIds.ViewIds.prevalenceLabelProgressBar)?.isGone = true
                           val series = withContext(Dispatchers.Default) {
                               // Each date below becomes a key at the start of that day in the
                               // default time zone, so clicks at different hours of one day share
                               // a key.
                               val day = Instant(clickState.clickedOn).toDateTime().toLocalDate()

                               val twoDaysBefore = Instant(clickState.clickedOn - TimeUnit.DAYS.toMillis(2)).toDateTime().toLocalDate()
                               val dayBefore = Instant(clickState.clickedOn - TimeUnit.DAYS.toMillis(1)).toDateTime().toLocalDate()
                               val dayAfter = Instant(clickState.clickedOn + TimeUnit.DAYS.toMillis(1)).toDateTime().toLocalDate()
                               val twoDaysAfter = Instant(clickState.clickedOn + TimeUnit.DAYS.toMillis(2)).toDateTime().toLocalDate()

                               // The click counts on its own day; the two days on either side get zero so the graph always spans them
                               map[twoDaysBefore.toDate()] = DataPoint(twoDaysBefore.toDate(), map[twoDaysBefore.toDate()]?.y ?: 0.0)
                               map[dayBefore.toDate()] = DataPoint(dayBefore.toDate(), map[dayBefore.toDate()]?.y ?: 0.0)
                               // Trace: a click on day D yields D-2..D+2 as 0,0,1,0,0. A second
                               // click on D+1 raises D+1 to 1 and adds D+3 at 0, giving
                               // 0,0,1,1,0,0 from D-2 to D+3.
                               map[day.toDate()] = DataPoint(day.toDate(),(map[day.toDate()]?.y ?: 0.0) + 1.0)
                               map[dayAfter.toDate()] = DataPoint(dayAfter.toDate(), map[dayAfter.toDate()]?.y ?: 0.0)
                               map[twoDaysAfter.toDate()] = DataPoint(twoDaysAfter.toDate(), map[twoDaysAfter.toDate()]?.y ?: 0.0)


                               // The map keeps insertion order, not date order, so points are
                               // sorted by x before the series is built.
                               val sorted = map.values.sortedBy { it.x }
                               LineGraphSeries<DataPoint>(sorted.toTypedArray())
                           }
                           (activity as? AppDetailActivity)?.let { appDetailActivity ->
                               if (appDetailActivity.subscribed) {
                                   view?.findViewById<GraphView?>(ResourceIds.ViewIds.graph)?.let {
                                       // Each message produces a full series from the cumulative
                                       // map, so the old series is dropped rather than appended
                                       // to.
                                       it.removeAllSeries()
                                       it.viewport.let{ viewPort->
                                           viewPort.setXAxisBoundsManual(true)
                                           viewPort.setYAxisBoundsManual(true)
                                           viewPort.setMinX(series.lowestValueX)
                                           viewPort.setMaxX(series.highestValueX)
                                           // Y runs from zero to the highest day count, which is
                                           // at least 1 because the current click was added.
                                           viewPort.setMinY(0.0)
                                           viewPort.setMaxY(series.highestValueY)
                                       }
                                       it.addSeries(series)
                                   }
                               }
                           }
                       }
                    }
           }}

            val view = inflater.inflate(R.layout.fragment_app_statistics, container, false)

            val mapView = view.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)
            // The map view must receive onCreate before getMapAsync, and the fragment then
            // forwards the later lifecycle calls to it.
            mapView.onCreate(savedInstanceState)
            mapView.getMapAsync(this)

            // Subscribers see neither subscribe control. Others get both buttons wired to open
            // MainActivity with a "subscribe" extra.
            if ((activity as AppDetailActivity).subscribed) {
                view.findViewById<CardView>(ResourceIds.ViewIds.subscribeButtonDetailFragmentContainer).let { cardView->
                    cardView.visibility = View.GONE
                }
                view.findViewById<AppCompatButton>(ResourceIds.ViewIds.subscribeButtonDetailFragment2).let { subscribeBtn ->
                    subscribeBtn.visibility = View.GONE
                }
            }
            else {
                // A single handler is shared by both subscribe buttons.
                val onClick : (View) -> Unit = {
                    val intent = Intent(activity, MainActivity::class.java) .apply {
                        putExtra("subscribe", "subscribe")
                    }
                    startActivity(intent)
                }
                view.findViewById<AppCompatButton>(ResourceIds.ViewIds.subscribeButtonDetailFragment2).let { subscribeBtn ->
                    subscribeBtn.setOnClickListener(onClick)
                }

                view.findViewById<AppCompatButton>(ResourceIds.ViewIds.subscribeButtonDetailFragment).let { subscribeBtn ->
                    subscribeBtn.setOnClickListener(onClick)
                }
            }

        val graph = view.findViewById<GraphView>(ResourceIds.ViewIds.graph)
        graph.setTitleTextSize(6f)
        val gridLabelRenderer = graph.getGridLabelRenderer()
        gridLabelRenderer.setPadding(20)
        // Points were built from dates, so x values are epoch milliseconds and are shown here as
        // local dates; y labels keep the default format.
        gridLabelRenderer.setLabelFormatter(object : DefaultLabelFormatter() {
            override fun formatLabel(value: Double, isValueX: Boolean): String {
                return if (isValueX) {
                    Instant(value.toLong()).toDateTime().toLocalDate().toString()
                } else {
                    super.formatLabel(value, isValueX)
                }
            }
        })
        gridLabelRenderer.setHorizontalLabelsAngle(90)

        // Attached last, after the actor exists. On attach, Firebase delivers onChildAdded for
        // every existing child, so the stored history fills the graph first.
        clickHistoryRef.addChildEventListener(clickHistoryEventListener)

            return view
        }
        override fun onDestroyView() {
            super.onDestroyView()
            // Detaching here stops new clicks while the view, and with it the actor's scope, is
            // being torn down.
            clickHistoryRef.removeEventListener(clickHistoryEventListener)
            view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.onDestroy()
        }

    /**
     * Each forwarder finds the map view through the current view and does nothing when there is no
     * view.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onPause()
        }
    }

    override fun onStart() {
        super.onStart()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onStop()
        }
    }

    /**
     * By onDestroy the view is usually gone, so this forward may find no map view and do nothing;
     * onDestroyView forwards the destroy while the view is still there.
     */
    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onLowMemory()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the map view's state in the same bundle the fragment saves, so onCreate can
        // restore it later.
        view?.findViewById<CustomMapView>(ResourceIds.ViewIds.heatMapView)?.let { mapView ->
            mapView.onSaveInstanceState(outState)
        }
    }

}
