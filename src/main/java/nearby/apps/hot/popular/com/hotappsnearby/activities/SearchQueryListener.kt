/*
 * Runs a search on every text change in the search view, then signals the activity's refresh
 * channel. Submitting only clears focus.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Listener for search queries
 */
class SearchQueryListener(private val searchView: SearchView,
                          private val activity: MainActivity) :
    SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(query: String): Boolean {
        activity.search(query)
        // The send runs after search() has returned. lifecycleScope cancels it if the activity is
        // destroyed first.
        activity.lifecycleScope.launch {
            activity.getRefreshChannel().send(Unit)
        }
        return true
    }
}
