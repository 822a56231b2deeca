/*
 * Handles one user record. It sends Start to the activity's user events, parses the snapshot as
 * AppCatalog, and computes how long ago the user was last online. If the activity is ready, it
 * sends a TimedCommand with the user and that gap. The work runs in a coroutine on the activity's
 * lifecycle scope.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.AppCatalog

class UserListener(private val activity: MainActivity) : ValueEventListener {
    override fun onDataChange(userSnap: DataSnapshot) {
        try {
            activity.lifecycleScope.launch {
                // Start is sent before parsing, so it goes out even when the record is null or has
                // no usable timestamp.
                activity.getUserEvents().send(MainActivity.UserEvent.Start)
                //ignore if user null
                val user = userSnap.getValue(AppCatalog::class.java)
                if (user != null) {
                    //ignore if timestamp null
                    val diff: Long
                    try {
                        val now = activity.currentTime()
                        // A missing or non-Long lastOnline throws here, and the coroutine ends
                        // without sending a command. For example, now 10000 and lastOnline 4000
                        // give a diff of 6000.
                        val lastOnline = user.timestamp["lastOnline"] as Long
                        diff = now - lastOnline
                    } catch (e: Exception) {
                        return@launch
                    }

                    //only add if main activity readyToLoad
                    if (activity.isReady()) {
                        activity.getCommands().send(MainActivity.MainCommand.TimedCommand(user, diff))
                    }
                }
            }
        } catch (t:Throwable){ }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
}
