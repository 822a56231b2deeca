package nearby.apps.hot.popular.com.hotappsnearby.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView inside a scroll view: it measures all its rows, so the scroll view scrolls them. */
class NestedListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This size stays within a MeasureSpec's size bits. AT_MOST lets the list take the height
        // of all its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
