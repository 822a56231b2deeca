/*
 * Keeps the search radius in step with a seek bar. Each progress change converts progress to a
 * distance through the activity, sends that distance as a location event on the activity's
 * lifecycle scope and updates the radius. It also shows a hint card with the formatted distance,
 * placed over the thumb. Releasing the bar hides the card again.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.ResourceIds

class SeekBarListener(private val bar: SeekBar, private val activity: MainActivity, private val formatter: DistanceFormatter) :
   SeekBar.OnSeekBarChangeListener {
    override fun onStopTrackingTouch(sb: SeekBar) {
        activity.findViewById<CardView>(ResourceIds.ViewIds.seekBarHintContainer).visibility = View.INVISIBLE
    }

    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        activity.lifecycleScope.launch {
            // The send runs in a lifecycle-scoped coroutine, so it can complete after the
            // synchronous radius and hint updates below.
            activity.getLocationEvents().send(MainActivity.LocationEvent.DistanceUpdate(activity.distanceFor(progress)))
        }
        //update radius
        activity.updateRadius(activity.distanceFor(progress))
        //show entry so the user knows how big the radius is
        activity.findViewById<CardView>(ResourceIds.ViewIds.seekBarHintContainer).visibility = View.VISIBLE
        //format value to a more readable string
        activity.findViewById<TextView>(ResourceIds.ViewIds.seekBarHint)
           .setText(formatter.formatDistance(activity.distanceFor(progress)))
        //align the text box
        activity.findViewById<CardView>(ResourceIds.ViewIds.seekBarHintContainer).run {
            (layoutParams as RelativeLayout.LayoutParams).apply {
                // The left margin is the thumb's centre x minus half the thumb offset; a centre of
                // 200 and an offset of 32 give 184.
                setMargins((bar.thumb.bounds.exactCenterX() - bar.thumbOffset / 2).toInt(), 0, 0, 0)
            }.run {
                // Assigning layoutParams back makes the card apply the changed margin.
                layoutParams = this
            }
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
        //don't do anything here
    }
}
