/*
 * Handles a user record read from Firebase: it signals a user refresh, parses the record, and
 * computes how long ago the user was last online. If lastOnline is missing or not a Long, or the
 * record fails the activity's isFresh check with argument 2, the GeoLocation is copied under
 * deleted/userKey and removed from GeoFire. A fresh record reaches the activity as a TimedCommand
 * only once the activity is ready. Cancellation is ignored.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog
import unnamed.FirebaseHelper

/**
 * ValueEventListener for user snapshots
 * */
class UserSnapshotListener(private val activity: MainActivity,
                           private val userKey: String,
                           private val geoLocation: GeoLocation) : ValueEventListener {

    override fun onDataChange(userSnap: DataSnapshot) {
        activity.lifecycleScope.launch {
            activity.getUserEvents().send(MainActivity.UserEvent.Refresh)
            // If the snapshot does not map to AppCatalog, the coroutine ends here, after the
            // refresh event was already sent.
            val user = userSnap.getValue(AppCatalog::class.java)
                ?: return@launch
            var lastOnline: Long
            val timestamp: Long
            try {
                val userTime = activity.currentTime()
                // A missing key gives null, and casting null or a non-Long throws, which sends
                // control to the catch.
                lastOnline = user.timestamp["lastOnline"] as Long
                // For example, currentTime 10,000 and lastOnline 7,000 give an age of 3,000, in
                // whatever unit both share.
                timestamp = userTime - lastOnline
            } catch (e: Exception) {
                // No usable "lastOnline": archive the location under "deleted" and drop it from GeoFire
                val origin = FirebaseHelper.getRootRef().child("deleted").child(userKey)
                origin.setValue(geoLocation)
                activity.getGeoFire().removeLocation(userKey)
                return@launch
            }
            // Users not fresh for slot 2 get the same archive-and-remove as a bad
            // timestamp.
            if (!MainActivity.isFresh(activity, 2, timestamp)) {
                val origin = FirebaseHelper.getRootRef().child("deleted").child(userKey)
                origin.setValue(geoLocation)
                activity.getGeoFire().removeLocation(userKey)
                return@launch
            } else if (activity.isReady()) {
                activity.getCommands().send(MainActivity.MainCommand.TimedCommand(user, timestamp))
            }
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

}
