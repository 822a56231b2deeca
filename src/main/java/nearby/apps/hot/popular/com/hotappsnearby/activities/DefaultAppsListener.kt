/*
 * When the snapshot arrives, builds a pool of three fixed apps plus every child that deserializes
 * as a UserApp. It then picks one at random, adds it to the helper's cache and gives the activity
 * a timed command built from that app. Cancellation is ignored.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.text.format.DateUtils
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import unnamed.FirebaseHelper

class DefaultAppsListener(private val activity:MainActivity): ValueEventListener {

    override fun onDataChange(p0: DataSnapshot) {
        val musicApp = UserApp("com.freelapp.nearby.music.hot.popular.hotmusicnearby", "Hot Music Nearby for Spotify")
        val freelapp =  UserApp("com.faztudo", "Freelapp - Find Freelance Jobs on Real Time Maps")
        val happyPaw = UserApp("br.com.bitbahia.happypaw", "HappyPaw - Find Pet Shops Nearby")
        val defaultApps = arrayListOf(musicApp, freelapp, happyPaw)
        p0.children.forEach {
            val app = it.getValue(UserApp::class.java)
            if (app != null) {
                defaultApps.add(app)
            }
        }
        // Pick one app at random
        val featuredApp = defaultApps.shuffled().take(1)[0].also {
            FirebaseHelper.getPURCHASE_CACHE().add(it)
        }
        // The user's list becomes 999 references to the one chosen app before the one-minute timed
        // command is sent.
        activity.user.apply { apps = ArrayList(List(999) { featuredApp }) }
        activity.lifecycleScope.launch { activity.getCommands().send(MainActivity.MainCommand.TimedCommand(activity.user, DateUtils.MINUTE_IN_MILLIS)) }
    }

    override fun onCancelled(p0: DatabaseError) {}
}
