/*
 * Routes every touch on a view to a gesture detector and always consumes it, so the whole gesture
 * stream reaches the detector.
 */
package nearby.apps.hot.popular.com.hotappsnearby.screenshots

import android.view.GestureDetector
import android.view.MotionEvent

internal class ScreenshotTouchListener(private val detector: GestureDetector) : android.view.View.OnTouchListener
{
    override fun onTouch(v: android.view.View?, event: MotionEvent?): Boolean
    {
        detector.onTouchEvent(event)
        // Returning true claims the gesture, so later move and up events still arrive and flings
        // get detected.
        return true
    }
}
