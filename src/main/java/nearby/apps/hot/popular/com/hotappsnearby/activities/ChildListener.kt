/*
 * Turns child events from a database query into Show events on the activity's content channel.
 * Each added or changed child must hold an app record under "app" and a Long under "clickedOn",
 * which becomes the app's timestamp. Added apps already in the activity's list are skipped.
 * Changed apps are resent without that check. Sends run in coroutines on the activity's lifecycle
 * scope.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

class ChildListener(val activity: MainActivity) : ChildEventListener {
    override fun onChildAdded(p0: DataSnapshot, string: String?) {
        val app = p0.child("app").getValue(UserApp::class.java)
        if (app != null) {
            val clickedOn = p0.child("clickedOn")
            // The cast throws if clickedOn is missing or is not a Long.
            app.timestamp = clickedOn.value as Long
            //if app not already in usersApps
            if (activity.appList().indexOf(app) == -1) {
                // send may suspend, so it runs in a coroutine tied to the activity's lifecycle.
                activity.lifecycleScope.launch {
                    activity.contentChannel().send(MainActivity.ContentEvent.Show(app))
                }
            }
        }
    }

    override fun onChildChanged(p0: DataSnapshot, string: String?) {
        val app = p0.child("app").getValue(UserApp::class.java)
        if (app != null) {
            val clickedOn = p0.child("clickedOn")
            app.timestamp = clickedOn.value as Long
            activity.lifecycleScope.launch {
                activity.contentChannel().send(MainActivity.ContentEvent.Show(app))
            }
        }
    }

    /**
     * Removed, moved and cancelled events are ignored.
     */
    override fun onChildRemoved(p0: DataSnapshot) {
    }

    override fun onChildMoved(p0: DataSnapshot, string: String?) {

    }

    override fun onCancelled(p0: DatabaseError) {}
}
