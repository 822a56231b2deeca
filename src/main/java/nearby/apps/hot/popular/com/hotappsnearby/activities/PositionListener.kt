/*
 * On each data change, this walks every child of the snapshot. For each child that has a key, it
 * launches StartLoadCoroutine on the activity's lifecycle scope. It then reads the user record
 * with that key once, and a UserListener handles the result.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import unnamed.FirebaseHelper

class PositionListener(private val activity: MainActivity) : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
        for (userPos in p0.children) {

            val key = userPos.key
            if (key != null) {
                // The coroutine and the one-time read are started once per key on every data change.
                activity.lifecycleScope.launch {
                    StartLoadCoroutine(activity).run()
                }
                // The child's key is used as the child name under the users reference.
                activity.readOnce(FirebaseHelper.getUsersRef().child(key), UserListener(activity))
            }
        }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
}
