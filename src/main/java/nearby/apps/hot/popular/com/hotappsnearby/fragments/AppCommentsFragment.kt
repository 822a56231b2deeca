/*
 * Shows and collects like or dislike comments for one app, stored in Firebase Realtime Database
 * under comments/<package with dots as underscores>/<user id>. onCreateView first builds a
 * main-thread actor, then a FirebaseListAdapter over the newest 100 comments whose ADDED and
 * REMOVED events feed the actor to keep the like and dislike counters. A value listener on the
 * signed-in user's own entry shifts the counters when that user flips polarity and tints the
 * matching icon. Tapping either icon opens a text dialog whose input overwrites the user's entry,
 * which both listeners then pick up; onDestroyView stops both.
 */
package nearby.apps.hot.popular.com.hotappsnearby.fragments

import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.firebase.ui.common.ChangeEventType
import com.firebase.ui.database.FirebaseListAdapter
import com.firebase.ui.database.FirebaseListOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch

import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.ResourceIds
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.model.Comment
import nearby.apps.hot.popular.com.hotappsnearby.views.NestedListView

class AppCommentsFragment : Fragment() {
    /**
     * Running tallies of the loaded comments, changed by the actor and by valueListener and shown
     * in the two counter views.
     */
    private var likeCount: Int = 0
    private var dislikeCount: Int = 0
    private var adapter: FirebaseListAdapter<Comment>? = null
    /**
     * The signed-in user's own stored comment as last seen by valueListener; null until it first
     * reports one.
     */
    private var userComment: Comment? = null
    private var commentsRef: DatabaseReference? = null
    private var commentsListener: ValueEventListener? = null
    private var commentText: String? = null
    /**
     * Both lazy values cast the host activity, so this fragment must be attached to an
     * AppDetailActivity before they are read.
     */
    private val packageName by lazy { (activity as AppDetailActivity).pkg }
    private val name by lazy { (activity as AppDetailActivity).name }
    /**
     * Read once when the fragment is created; null when nobody is signed in, in which case no
     * own-vote listener is added and the dialog writes nothing.
     */
    private val userId: String? = FirebaseAuth.getInstance().currentUser?.uid

    /**
     * Messages for uiActor: OwnVote refreshes both counters and the icon tints, Added bumps one
     * counter, Removed lowers one.
     */
    sealed class VoteEvent() {
        class OwnVote(val positive: Boolean) : VoteEvent()
        class Added(val positive: Boolean) : VoteEvent()
        class Removed(val positive: Boolean) : VoteEvent()
    }

    /**
     * Assigned at the start of onCreateView, before any Firebase listener that sends to it is
     * registered.
     */
    private lateinit var uiActor: SendChannel<VoteEvent>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The adapter below listens anew for each view and counts every loaded comment again.
        likeCount = 0
        dislikeCount = 0
        // An unlimited buffer means send never suspends, and the single consumer loop on
        // Dispatchers.Main applies events one at a time in arrival order. The actor belongs to the
        // view lifecycle scope, so it ends with the view.
        uiActor = viewLifecycleOwner.lifecycleScope.actor(Dispatchers.Main, Channel.UNLIMITED) {
            fun showUserVote(positive: Boolean) {
                view?.findViewById<TextView>(ResourceIds.ViewIds.likeCounterView)?.text =
                    likeCount.toString()
                view?.findViewById<TextView>(ResourceIds.ViewIds.dislikeCounterView)?.text =
                    dislikeCount.toString()
                view?.findViewById<AppCompatImageView>(ResourceIds.ViewIds.likeView)?.setColorFilter(
                    ContextCompat.getColor(context!!, if (positive) R.color.green else R.color.abestos)
                )
                view?.findViewById<AppCompatImageView>(ResourceIds.ViewIds.dislikeView)?.setColorFilter(
                    ContextCompat.getColor(context!!, if (!positive) R.color.red else R.color.abestos)
                )
            }

            fun addVote(positive: Boolean) {
                if (positive) {
                    view?.findViewById<TextView>(ResourceIds.ViewIds.likeCounterView)?.text =
                        (++likeCount).toString()
                } else {
                    view?.findViewById<TextView>(ResourceIds.ViewIds.dislikeCounterView)?.text =
                        (++dislikeCount).toString()
                }
            }

            for (event in channel) when (event) {
                is VoteEvent.OwnVote -> {
                    showUserVote(event.positive)
                }
                is VoteEvent.Added -> {
                    addVote(event.positive)
                }
                is VoteEvent.Removed -> {
                    // Lowers the matching counter, then rewrites both labels from the fields.
                    if (event.positive) likeCount-- else dislikeCount--
                    view?.findViewById<TextView>(ResourceIds.ViewIds.likeCounterView)?.text = likeCount.toString()
                    view?.findViewById<TextView>(ResourceIds.ViewIds.dislikeCounterView)?.text = dislikeCount.toString()
                }
            }
        }
        val rootView = inflater.inflate(
            R.layout.fragment_app_comments, container,
            false
        )
        // Dots are not allowed in Realtime Database keys, so a package such as com.example.app
        // becomes the key com_example_app.
        commentsRef = FirebaseDatabase.getInstance().reference
            .child("comments").child(packageName.replace('.', '_'))

        rootView.findViewById<AppCompatImageView>(ResourceIds.ViewIds.likeView)
            .setOnClickListener {
                showCommentDialog(true)
            }
        rootView.findViewById<AppCompatImageView>(ResourceIds.ViewIds.dislikeView)
            .setOnClickListener {
                showCommentDialog(false)
            }
        // limitToLast(100) keeps the 100 largest timestamps, still in ascending order; getItem
        // reverses them for display.
        val query = commentsRef!!.orderByChild("timestamp").limitToLast(100)
        val options = FirebaseListOptions.Builder<Comment>().setQuery(query, Comment::class.java)
            .setLayout(R.layout.comment_layout)
            .build()
        // Registered only for a signed-in user, and removed under the same child in onDestroyView.
        userId?.let { userId ->
            commentsListener =
                commentsRef!!.child(userId).addValueEventListener(valueListener)
        }
        adapter = object : FirebaseListAdapter<Comment>(options) {

            override fun populateView(v: View, model: Comment, position: Int) {
                fun bindComment(v: View) {
                    val commentsLabel =
                        rootView.findViewById<TextView>(ResourceIds.ViewIds.commentInvitationLabel)
                    // Hides the invitation label as soon as any comment is bound.
                    commentsLabel.visibility = View.GONE
                    val container =
                        v.findViewById<RelativeLayout>(ResourceIds.ViewIds.commentContainer)
                    container.setBackgroundResource(
                        when {
                            model.isPositive -> R.color.semitransparent_green
                            else -> R.color.semitransparent_red
                        }
                    )
                    val commentText = v.findViewById<TextView>(ResourceIds.ViewIds.comment)
                    val data = model.comment
                    commentText.text = data
                    // The stored timestamp must deserialize as a Long here, since the cast is
                    // unchecked against other types.
                    val timestamp = model.timestamp as Long
                    val timestampText =
                        v.findViewById<TextView>(ResourceIds.ViewIds.commentTimestamp)
                    // Text is a relative span at day resolution, followed by the local 24-hour
                    // time of the comment, e.g. "..., 14:05".
                    timestampText.text = StringBuilder().append(
                        DateUtils.getRelativeTimeSpanString(
                            timestamp,
                            System.currentTimeMillis(),
                            DateUtils.DAY_IN_MILLIS
                        )
                    )
                        .append(", ")
                        .append(SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp))
                        .toString()
                }

                bindComment(v)
            }

            // newest comments first
            override fun getItem(position: Int): Comment {
                // Mirrors the index, e.g. with count 3 position 0 maps to item 2, the newest.
                return super.getItem(count - 1 - position)
            }

            override fun onChildChanged(
                type: ChangeEventType,
                snapshot: DataSnapshot,
                newIndex: Int,
                oldIndex: Int
            ) {
                // The superclass updates the list first; the counter logic below only reads the
                // event type and the snapshot.
                super.onChildChanged(type, snapshot, newIndex, oldIndex)
                val comment = snapshot.getValue(Comment::class.java)
                comment?.let {
                    // ADDED and REMOVED events touch the counters. Every comment already under
                    // the query also arrives as ADDED when listening starts, and one that leaves
                    // the window is REMOVED, so the counters tally the last 100 loaded comments.
                    if (type == ChangeEventType.ADDED) {
                        viewLifecycleOwner.lifecycleScope.launch {
                            // The actor routes Added to addVote, which bumps the like or dislike
                            // count by one.
                            uiActor.send(VoteEvent.Added(it.isPositive))
                        }
                    }
                    if (type == ChangeEventType.REMOVED) {
                        viewLifecycleOwner.lifecycleScope.launch { uiActor.send(VoteEvent.Removed(it.isPositive)) }
                    }
                }
            }
        }
        val commentsListView = rootView.findViewById<NestedListView>(ResourceIds.ViewIds.listComments)
        // Listening starts here and is stopped in onDestroyView, so each new view gets a fresh
        // adapter and fresh counts.
        adapter?.startListening()
        commentsListView.adapter = adapter
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter?.stopListening()
        userId?.let { commentsRef!!.child(it).removeEventListener(valueListener) }
    }

    /**
     * Entry text defaults to the stored comment if one is known, otherwise to the last text typed
     * in this fragment.
     */
    private fun showCommentDialog(positive: Boolean): MaterialDialog {
        return MaterialDialog.Builder(activity as AppDetailActivity)
            .title((activity as AppDetailActivity).resources.getString(R.string.any_comments, name))
            .cancelable(true)
            .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
            .input(
                null,
                if (userComment != null) userComment!!.comment else commentText,
                object : MaterialDialog.InputCallback {
                    override fun onInput(dialog: MaterialDialog, sequence: CharSequence) {
                        commentText = sequence.toString()
                        // Writes under the user's id, so each user has at most one comment and a
                        // new submission replaces the old one, text and polarity together.
                        userId?.let { commentsRef?.child(it)?.setValue(Comment(commentText, positive)) }
                    }
                }).show()
    }

    private val valueListener = object : ValueEventListener {
        override fun onDataChange(snap: DataSnapshot) {
            // A polarity change reaches the adapter as CHANGED, which onChildChanged ignores for
            // counting, so the shift is applied here. E.g. 5 likes and 2 dislikes become 4 and 3
            // when the user turns a like into a dislike. On the first report, userComment is null
            // and nothing shifts, because ADDED already counted that comment; an unchanged
            // polarity also shifts nothing.
            snap.getValue(Comment::class.java)?.also { newUserComment: Comment ->
                when {
                    userComment?.isPositive == true
                            && !(newUserComment.isPositive) -> {
                        likeCount--
                        ++dislikeCount
                    }
                    userComment?.isPositive == false
                            && newUserComment.isPositive -> {
                        likeCount++
                        --dislikeCount
                    }
                }
                // Kept so the next report can be compared against this polarity.
                userComment = newUserComment
                viewLifecycleOwner.lifecycleScope.launch {
                    // OwnVote carries the user's own polarity. It refreshes both counters and
                    // tints the matching icon.
                    uiActor.send(VoteEvent.OwnVote(newUserComment.isPositive))
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }
}
