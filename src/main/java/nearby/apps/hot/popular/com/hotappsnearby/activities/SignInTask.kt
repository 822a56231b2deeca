package nearby.apps.hot.popular.com.hotappsnearby.activities

/**
 * Signs in anonymously; once signed in, the activity publishes this device and loads the users
 * around it.
 */
internal class SignInTask(private val actor: UserActorCoroutine) : () -> Unit {
    override fun invoke() {
        // currentUser is read again on completion. A failure, or a missing uid, is only logged and
        // is never retried.
        actor.activity.auth.signInAnonymously().addOnCompleteListener { task ->
            val uid = actor.activity.auth.currentUser?.uid
            if (task.isSuccessful && uid != null) actor.activity.onSignedIn(uid)
            else actor.activity.logEvent("sign_in_fail")
        }
    }
}
