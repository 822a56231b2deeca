/*
 * A callable that, when invoked, moves the activity's camera to the stored position's latitude and
 * longitude.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import com.google.android.gms.maps.model.LatLng

class CameraMover(private val latLng: LatLng, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        moveCamera()
    }

    fun moveCamera() {
        activity.moveCamera(latLng.latitude, latLng.longitude)
    }
}
