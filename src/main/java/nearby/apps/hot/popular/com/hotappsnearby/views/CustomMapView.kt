package nearby.apps.hot.popular.com.hotappsnearby.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.gms.maps.MapView

/** The statistics tab's map: it keeps its drags from scrolling the page around it. */
class CustomMapView(context: Context, attrs: AttributeSet?) : MapView(context, attrs) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Asked again on every event, so parent views never take over a drag already under way.
        parent?.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }
}
