/*
 * Shows one page of an app list in a RecyclerView whose adapter comes from the hosting
 * MainActivity, chosen by the activity's current adapter key and this fragment's page index. When
 * the view is created, the fragment sends a Refresh event to the activity's content channel and
 * sets up the list. A Glide preloader fetches item images ahead of scrolling. Each preload request
 * also asks the adapter to load details for that position. Instances come from newInstance so that
 * onCreate finds the page argument.
 */
package nearby.apps.hot.popular.com.hotappsnearby.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.ListPreloader
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.bumptech.glide.util.FixedPreloadSizeProvider
import kotlinx.coroutines.launch
import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.screenshots.AppListAdapter

class AppListFragment : Fragment() {
    /**
     * Null before the view is created and after it is destroyed, because it is read from the
     * fragment's view.
     */
    val cardList: RecyclerView?
        get() = view?.findViewById(R.id.cardList)

    private val imageWidth = 512
    private val imageHeight = 512
    /**
     * Every preloaded URL is requested at a fixed 512 by 512 pixel size.
     */
    private val sizeProvider = FixedPreloadSizeProvider<String>(imageWidth, imageHeight)
    private val modelProvider = PreloadProvider()
    /**
     * Bound to the activity on first use, so it must not be read before the fragment is attached.
     */
    private val glide: RequestManager by lazy { Glide.with(mainActivity) }

    var pageIndex = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment has no arguments bundle; newInstance always sets one.
        pageIndex = arguments!!.getInt(ARG_PAGE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_app_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.cardList).run {
            // Launched in the activity's lifecycle scope rather than the fragment's, so a
            // suspended send does not hold up the view setup below.
            mainActivity.lifecycleScope.launch {
                mainActivity.contentChannel()
                    .send(
                        MainActivity.ContentEvent.Refresh
                    )
            }
            // Preloads images for up to 15 items beyond the visible ones, in the direction of
            // scrolling.
            addOnScrollListener(RecyclerViewPreloader(glide, modelProvider, sizeProvider, 15))
            setItemAnimator(null)
            val decorator = DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.line_divider)!!)
            }
            addItemDecoration(decorator)

            layoutManager = LinearLayoutManager(mainActivity)
            setHasFixedSize(false)
            setItemViewCacheSize(20)

            setDrawingCacheEnabled(true)
            setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)

            // This reads the appAdapter getter, which looks the adapter up when the view is
            // created.
            adapter = appAdapter
        }
    }

    private val mainActivity: MainActivity get() = activity as MainActivity
    /**
     * Evaluated afresh on each read. The map for currentAdapterKey must exist, or the !! throws. A
     * missing entry for this page falls back to defaultAdapter.
     */
    private val appAdapter: AppListAdapter
        get() = mainActivity.adapters()[mainActivity.currentAdapterKey()]!![pageIndex] ?: mainActivity.defaultAdapter()

    private inner class PreloadProvider : ListPreloader.PreloadModelProvider<String> {
        override fun getPreloadItems(position: Int): MutableList<String> {
            // The URL is found by the item's package name in entry 0 of getAppInfo; getValue
            // throws if that entry is absent. A missing or blank URL gives an empty list, so
            // nothing is preloaded for that item.
            val url = mainActivity.getAppInfo().getValue(0)[appAdapter.listToWatch.get(position).packageName]
            val prefetchItem = mutableListOf<String>()
            if (url?.takeIf { !it.isBlank() } != null) prefetchItem.add(url)
            // Rides on the preload pass, so details are requested for positions ahead of the
            // scroll as well as images.
            appAdapter.loadAppDetails(position)
            return prefetchItem
        }

        override fun getPreloadRequestBuilder(url: String): RequestBuilder<Drawable> {
            return glide.load(url)
        }
    }

    companion object {
        /**
         * The fragment argument representing the page number for a fragment.
         */
        private const val ARG_PAGE = "ARG_PAGE"

        /**
         * Returns a new instance of this fragment for the given page
         * number.
         */
        fun newInstance(page: Int): AppListFragment = AppListFragment().apply {
            arguments = bundleOf(
                    ARG_PAGE to page
            )
        }
    }
}
