/*
 * On a suggestion click, reads the row's text from the adapter cursor and searches for it. It then
 * resets the activity and asks its content to refresh. The search view's text is replaced by the
 * activity's current filter, and focus is dropped. Selecting without clicking is consumed and
 * ignored.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Listener for search suggestions
 */
class SearchSuggestionClickListener(private val searchView: SearchView,
                               private val activity: MainActivity) :
    SearchView.OnSuggestionListener {

    override fun onSuggestionClick(position: Int): Boolean {
        val cursor = activity.suggestionAdapter.cursor
        if (cursor != null) {
            if (cursor.moveToPosition(position)) {
                // Column index 1 of the row is used as the query.
                val query = cursor.getString(1)
                activity.search(query)
            }
        }
        // Reset and refresh run even when the cursor is null or the position is out of range.
        activity.lifecycleScope.launch {
            activity.getCommands().send(MainActivity.MainCommand.Reset)
            activity.contentChannel().send(MainActivity.ContentEvent.Refresh)
        }
        // Passing false sets the text without submitting it.
        searchView.setQuery(activity.currentFilter(), false)
        searchView.clearFocus()
        return true
    }

    override fun onSuggestionSelect(position: Int): Boolean {
        return true
    }
}
