/*
 * When a place is picked, moves the map camera to it at the activity's zoom level, then posts a
 * Selected location event in the activity's lifecycle scope. A null place is ignored, and so are
 * errors.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Class representing the selection of a place
 */
class PlaceSelectionHandler (private val activity: MainActivity) : com.google.android.libraries.places.compat.ui.PlaceSelectionListener {

    override fun onPlaceSelected(place: com.google.android.libraries.places.compat.Place?) {
        if (place != null) {
            // If getMap() returns null, the camera move is skipped but the event is still sent.
            activity.getMap()?.moveCamera(
                com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(place.getLatLng(),
                    activity.getZoomLevel())
            )
            activity.lifecycleScope.launch {
                // The event carries the activity's getSelectedLocation(), not the place itself.
                activity.getLocationEvents().send(MainActivity.LocationEvent.Selected(activity.getSelectedLocation()))
            }
        }
    }

    override fun onError(status: com.google.android.gms.common.api.Status?) {
    }

}
