package nearby.apps.hot.popular.com.hotappsnearby.model

import com.google.firebase.database.ServerValue

/**
 * Default values on every field give Firebase the no-argument constructor it needs to deserialize
 * a stored comment.
 */
data class Comment(
    var comment: String? = null,
    var isPositive: Boolean = false,
    // Resolved to the write time by the Firebase server
    var timestamp: Any = ServerValue.TIMESTAMP
)
