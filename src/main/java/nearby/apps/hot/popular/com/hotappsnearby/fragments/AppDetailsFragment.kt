/*
 * Shows one app's details. The rating, user count and short description come from the hosting
 * AppDetailActivity. A coroutine then fetches the app's store page with Jsoup off the main thread
 * and fills in the screenshots and the long description. Screenshot URLs are collected into a list
 * that is handed to a ScreenshotAdapter only after the fetch ends, so the adapter sees the filled
 * list. A scroll listener on the screenshot row tracks horizontal direction and, once scrolling
 * stops, opens a screenshot that was marked pending through selectedScreenshot and pendingScroll.
 */
package nearby.apps.hot.popular.com.hotappsnearby.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nearby.apps.hot.popular.com.hotappsnearby.App
import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp
import nearby.apps.hot.popular.com.hotappsnearby.screenshots.ScreenshotAdapter
import unnamed.FirebaseHelper

class AppDetailsFragment : Fragment() {
    /**
     * Each value is read from the host activity on first access, so the fragment must be attached
     * to an AppDetailActivity; any other host makes the cast throw.
     */
    private val packageName: String by lazy { (activity as AppDetailActivity).pkg }
    private val freq: String by lazy { (activity as AppDetailActivity).freq }
    private val rating: String? by lazy { (activity as AppDetailActivity).rating }
    private val ratingCount: String? by lazy { (activity as AppDetailActivity).ratingCount }
    private val desc: String by lazy { (activity as AppDetailActivity).desc }

    /**
     * Filled by the page fetch in onCreateView and shared with the ScreenshotAdapter as its data
     * list.
     */
    private val screenshotUrls = ArrayList<String>()

    /**
     * Set from the latest horizontal scroll delta and reset to none whenever the scroll state
     * changes.
     */
    private var scrollDirection = SCROLL_DIRECTION_NONE
    /**
     * Neither field is set in this class; the scroll listener only reads both and clears them
     * after opening the screenshot.
     */
    var selectedScreenshot: Int? = null
    var pendingScroll = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_app_details, container, false)
        // A recreated view reads the store page again
        screenshotUrls.clear()

        view.findViewById<TextView>(R.id.detail_rating).text = rating
        val ratingBar = view.findViewById<RatingBar>(R.id.detail_ratingBar)
        var ratingVal = 0.0f
        // A null or non-numeric rating leaves the bar at zero instead of failing.
        try {
            ratingVal = rating!!.toFloat()
        } catch (e: Exception) {
        }
        ratingBar.rating = ratingVal

        view.findViewById<TextView>(R.id.detail_ratingCount).text = ratingCount

        view.findViewById<TextView>(R.id.detail_ratingCount)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_small, 0, 0, 0)

        val descView = view.findViewById<TextView>(R.id.detail_shortDesc)
        descView.text = desc
        val webView = view.findViewById<WebView>(R.id.detail_longDesc)
        val webSettings = webView.settings
        webSettings.defaultTextEncodingName = "utf-8"

        // The plural word is used only for counts above one, so 1 gives the singular word and 2
        // the plural.
        val userWord =
                view.resources.getString(if (freq.toInt() > 1) R.string.users else R.string.user)

        // For freq "3" with the package not in the purchase cache this gives "3 users". A count of
        // zero, or a package found there while the activity is not subscribed, gives an empty
        // string.
        val strUsers = if (freq.toInt() > 0) {
            val purchasedIds: List<String> = FirebaseHelper.getPURCHASE_CACHE().map { it.packageName }
            if (purchasedIds.contains(packageName) && !(activity as AppDetailActivity).subscribed) {
                ""
            } else {
                freq + " " + userWord
            }
        } else {
            ""
        }

        view.findViewById<TextView>(R.id.detail_numUsers).text = strUsers

        // Tied to the view lifecycle, so the work is cancelled when the view is destroyed and
        // never touches a stale view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The blocking page load runs on a background dispatcher. Any failure yields null,
            // which skips all parsing below and leaves the screenshot list empty.
            val doc = withContext(Dispatchers.Default) {
                try {
                    org.jsoup.Jsoup.connect("${UserApp.storeUrl}/store/apps/details?id=${packageName}&hl=${App.getInstance().resources.configuration.locale}")
                            .followRedirects(true).referrer("http://www.google.com").ignoreContentType(true).get()
                } catch (e: Exception) {
                    null
                }
            }

            if (doc != null) {
                // Grab screenshots
                var elements = doc.select("img[class=screenshot]")
                if (elements != null) {
                    for (elem in elements) {
                        var attr = elem.attr("src")
                        if (attr != null && !attr.isBlank()) {
                            screenshotUrls.add(attr)
                        }
                    }
                }

                // Matches from this selector are appended after those from the previous one, so
                // both page layouts can add to one list.
                elements = doc.select("img.T75of.DYfLw")
                if (elements != null) {
                    for (elem in elements) {
                        val attr = elem.attr("src")
                        if (attr != null) {
                            Log.d(TAG, "screenshot url = ${attr}")
                            if (!attr.isNotBlank()) {
                                continue
                            }

                            // Store the screenshot URL without its scheme
                            screenshotUrls.add(attr.replace("https:", ""))
                        }
                    }
                }

                var text = doc.select("div.show-more-content.text-body")
                if (text != null) {
                    if (!text.isEmpty()) {
                        val webview = view.findViewById<WebView>(R.id.detail_longDesc)
                        webview.loadDataWithBaseURL(null, text.html(), "text/html; charset=utf-8", "UTF-8", null)
                        webview.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                // If both description selectors match, this one loads last and replaces the
                // earlier content.
                text = doc.select("div[jsname=sngebd]")
                if (text != null) {
                    if (!text.isEmpty()) {
                        val webview = view.findViewById<WebView>(R.id.detail_longDesc)
                        webview.loadDataWithBaseURL(null, text.html(), "text/html", "UTF-8", null)
                        webview.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }

            // The adapter is attached only after the fetch finishes, so it receives the list
            // already filled.
            val screenshotsView = view.findViewById<RecyclerView>(R.id.screenshots_recycler_view).apply {
                adapter = ScreenshotAdapter(screenshotUrls, this@AppDetailsFragment)
                isNestedScrollingEnabled = false
                setBackgroundColor(Color.TRANSPARENT)
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // Opens a screenshot that was waiting for the horizontal scroll to settle
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && (scrollDirection == SCROLL_DIRECTION_LEFT ||
                                        scrollDirection == SCROLL_DIRECTION_RIGHT)
                                && pendingScroll && selectedScreenshot != null) {
                            // Both fields are cleared before zooming, so a later idle event cannot
                            // open the same screenshot twice.
                            val index = selectedScreenshot!!
                            pendingScroll = false
                            selectedScreenshot = null
                            // findViewById checks the view itself first, so this returns the same
                            // recycler, whose id matches.
                            val recycler = recyclerView.findViewById<RecyclerView>(R.id.screenshots_recycler_view)
                            (recycler.adapter as ScreenshotAdapter).zoomIntoScreenshot(index, null)
                        }
                        // Resetting here means only movement since the last state change counts.
                        // For example, a dx of -12 followed by idle opens the pending screenshot,
                        // while a purely vertical move leaves the direction at none.
                        scrollDirection = SCROLL_DIRECTION_NONE
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        scrollDirection = if (dx > 0) {
                            SCROLL_DIRECTION_RIGHT
                        } else if (dx < 0) {
                            SCROLL_DIRECTION_LEFT
                        } else {
                            SCROLL_DIRECTION_NONE
                        }
                    }
                })
            }
        }

        return view
    }

    /**
     * The scroll direction codes are plain ints compared only within this class.
     */
    companion object {
        private const val TAG = "AppDetailsFragment"
        private const val SCROLL_DIRECTION_NONE = 0
        private const val SCROLL_DIRECTION_LEFT = 1
        private const val SCROLL_DIRECTION_RIGHT = 2
    }
}
