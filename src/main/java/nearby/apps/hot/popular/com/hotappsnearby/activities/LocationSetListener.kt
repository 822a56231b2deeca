/*
 * Handles the completion of a GeoFire location write. On success it does nothing. On error it logs
 * an event through the activity with the key and the error text, then writes the same location
 * again. The retry's own listener only logs a second, differently named event, so each failure
 * leads to at most one retry.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.location.Location
import android.os.Bundle
import com.google.firebase.database.DatabaseError

/**
 * Logs a failed GeoFire location write and retries it once
 */
class LocationSetListener (private val key: String,
                           private val activity: MainActivity,
                           private val location: Location) : com.firebase.geofire.GeoFire.CompletionListener {

    /**
     * The callback's key argument is what gets logged. The constructor key is what gets rewritten.
     */
    override fun onComplete(key: String?, error: DatabaseError?) {
        if (error != null) {
            // Event for set location
            val bundle = Bundle()
            bundle.putString("key", key)
            bundle.putString("error_message", error.message)
            bundle.putString("error_details", error.details)
            activity.logEvent("geofire_set_location_error", bundle)

            // Retry the write once
            val geoFire = activity.getGeoFire()
            // The stored key and stored Location are used here, so the retry writes exactly what
            // the failed call was meant to write.
            geoFire.setLocation(this.key, com.firebase.geofire.GeoLocation(location.latitude, location.longitude), object
                : com.firebase.geofire.GeoFire.CompletionListener {
                override fun onComplete(key: String?, error: DatabaseError?) {
                    if (error != null) {
                        // Event for set location
                        val bundle2 = Bundle()
                        bundle2.putString("key", key)
                        bundle2.putString("error_message", error.message)
                        bundle2.putString("error_details", error.details)
                        activity.logEvent("geofire_set_location_error_2", bundle2)
                    }
                }
            })

        }
    }

}
