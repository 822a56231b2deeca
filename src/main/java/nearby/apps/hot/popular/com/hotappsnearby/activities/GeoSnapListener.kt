/*
 * For each child of a location snapshot, reads latitude and longitude from its "l" array. It then
 * loads the user record under the same key and passes that record with the location to the
 * activity's prevalence actor. Every user lookup is a separate single read, so results reach the
 * actor in whatever order the reads finish.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog
import unnamed.FirebaseHelper

class GeoSnapListener(private val activity:MainActivity) : ValueEventListener {

    override fun onDataChange(p0: DataSnapshot) {
        try {
            for (geoSnap in p0.children) {
                // Children without an "l" list are skipped, and index 0 is latitude, index 1
                // longitude. A non-number there throws ClassCastException, which the outer catch
                // takes, so later children are not read.
                val locationArray = geoSnap.child("l").value as? ArrayList<*> ?: continue
                val lat = (locationArray.get(0) as Number).toDouble()
                val lng = (locationArray.get(1) as Number).toDouble()
                val location = LatLng(lat, lng)
                FirebaseHelper.getUsersRef().child(geoSnap.key ?: continue).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(userSnap: DataSnapshot) {
                        try {
                            activity.lifecycleScope.launch {
                                userSnap.getValue(AppCatalog::class.java)?.also { user ->
                                    activity.prevalenceActor.send(MainActivity.PrevalenceState.PrevalenceLoaded(user, location))
                                }
                            }
                        } catch (e: Throwable) {
                        }
                    }

                    override fun onCancelled(p0: DatabaseError) {}
                })
            }
        } catch (e: ClassCastException) {
        }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
