/*
 * Shows a list of apps in a RecyclerView from a SortedList of UserApp, and fetches each app's
 * store page in the background to fill in its icon, rating, rating count and short description.
 * Binding a row reads those details from act.getAppInfo() maps keyed by package name, and also
 * starts loadAppDetails for that row. loadAppDetails writes the parsed details into the same maps
 * and then sends DetailsLoaded to the activity's list channel. A row becomes clickable once its
 * icon URL is known. A click asks the activity's prevalence actor for a heatmap, records the click
 * in Firebase, may show an interstitial ad, and then opens AppDetailActivity.
 */
package nearby.apps.hot.popular.com.hotappsnearby.screenshots

import android.content.Intent
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

import com.bumptech.glide.RequestManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.min

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.AppDetailActivity
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity
import nearby.apps.hot.popular.com.hotappsnearby.model.UserApp

import unnamed.FirebaseHelper

/**
 * tabType selects the frequency slot shown and the row text. Tab 3 shows the last-visit time and
 * is the only tab that gets the subscribe row.
 */
class AppListAdapter(
        private val act: MainActivity,
        val listToWatch: SortedList<UserApp>,
        private val tabType: Int,
        private val glide: RequestManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds one app row; all binding work is done by the adapter's bindItem.
     */
    inner class AppViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindApp(app: UserApp) {
            bindItem(app, itemView)
        }
    }

    /**
     * Holds the single subscribe row; clicking it logs an event and starts the activity's
     * subscribe flow.
     */
    inner class SubscribeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bindSubscribeButton() {
            val button = itemView.findViewById<AppCompatButton>(R.id.subscribeButton)
            button.text = act.getString(R.string.see_more)
            button.setOnClickListener {
                act.logEvent("open_subscribe_from_visited_apps")
                act.subscribe()
            }
        }
    }

    /**
     * Holds an empty View, used for view type 2, so the rows after the subscribe button show
     * nothing.
     */
    inner class UnknownViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * View types come from getItemViewType: 0 is an app row, 1 is the subscribe button, and
     * anything else gets a blank View.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val itemView = layoutInflater.inflate(R.layout.app_list_item_with_ad, parent, false)
                AppViewHolder(itemView)
            }
            1 -> {
                val itemView = layoutInflater.inflate(R.layout.button_subscribe, parent, false)
                SubscribeViewHolder(itemView)
            }
            else -> {
                val itemView = View(parent.context)
                UnknownViewHolder(itemView)
            }
        }
    }

    /**
     * Reads the app at vh.adapterPosition and starts loadAppDetails on every bind. Repeated binds
     * do no extra fetching, because loadAppDetails skips packages that already have a job. Type 2
     * rows are left unbound.
     */
    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        when (vh.itemViewType) {
            0 -> {
                vh as AppViewHolder
                val app = listToWatch.get(vh.adapterPosition)
                vh.bindApp(app)
                loadAppDetails(vh.adapterPosition)
            }
            1 -> {
                vh as SubscribeViewHolder
                vh.bindSubscribeButton()
            }
        }

    }

    /**
     * Example for tab 3 with no subscription: positions 0 and 1 are apps, position 2 is the
     * subscribe button, and position 3 onward is blank. Other tabs, or subscribed users, get type
     * 0 everywhere.
     */
    override fun getItemViewType(position: Int): Int {
        if ((tabType == 3 && !act.subscribed) && position >= 2) {
            return if (position == 2)
                1
            else
                2
        }
        return 0
    }

    /**
     * Counts every list entry, so the subscribe row takes the place of the third app instead of
     * adding a row.
     */
    override fun getItemCount(): Int {
        return listToWatch.size()
    }

    private fun bindItem(app: UserApp, itemView: View) {
        // Holders are recycled, so the promote button, description line limit, drawables, click
        // listener and alpha are reset on every bind.
        val promotion = itemView.findViewById<Button>(R.id.promoteYourApp)
        promotion.visibility = View.GONE
        itemView.findViewById<TextView>(R.id.shortDesc).maxLines = Int.MAX_VALUE
        // Becomes the text of numUsers and is also handed to the click listener.
        var freq = ""
        // index 4 holds the app names
        act.getAppInfo().getValue(4)[app.packageName] = app.name

        if (tabType == 3) {
            // Builds a line such as "<last visited> yesterday, 14:05": a day-level relative phrase
            // in lowercase, then the clock time.
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            val now = System.currentTimeMillis()
            freq = "${act.getString(R.string.last_visited)} ${
            (DateUtils.getRelativeTimeSpanString(app.timestamp, now,
                    DateUtils.DAY_IN_MILLIS) as String).lowercase()}, ${sdf.format(
                    app.timestamp)}"
        }
        else {
            // Tab indices above 2 are clamped to frequency slot 2. A count of 1 or less uses the
            // singular string, so 3 gives "3 users" and 1 gives "1 user".
            val appFreq = app.freq[min(tabType, 2)]
            freq = "$appFreq ${act.getString(if (appFreq > 1) R.string.users else R.string.user)}"

            // A package in the purchase cache is shown as sponsored to unsubscribed users: its
            // count text is replaced, its description is cut to two lines, and the promote button
            // appears.
            val purchaseCache: List<String> = FirebaseHelper.getPURCHASE_CACHE().map { it.packageName }
            if (purchaseCache.contains(app.packageName)
                    && !act.subscribed) {
                freq = act.getString(R.string.sponsored)
                val shortDesc = itemView.findViewById<TextView>(R.id.shortDesc)
                shortDesc.maxLines = 2
                promotion.visibility = View.VISIBLE
                promotion.setOnClickListener {
                    act.promoteApp()
                }
            }
        }

        // Before the details load, the URL from map 0 is null.
        glide.load(act.getAppInfo().getValue(0)[app.packageName]).into(itemView.findViewById<ImageView>(R.id.appIcon))
        val ratingCountView = itemView.findViewById<TextView>(R.id.ratingCount)
        ratingCountView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        itemView.setOnClickListener(null)
        itemView.findViewById<TextView>(R.id.appName).text = app.name
        itemView.findViewById<TextView>(R.id.numUsers).text = freq
        itemView.findViewById<TextView>(R.id.rating).text = act.getAppInfo().getValue(1)[app.packageName]
        val ratingBar = itemView.findViewById<RatingBar>(R.id.ratingBar)
        // The map 1 text has already had commas changed to dots, for example "4.5". A missing or
        // non-numeric value gives 0 stars.
        ratingBar.rating = try {
            act.getAppInfo().getValue(1)[app.packageName]?.toFloat() ?: 0f
        } catch (e: Exception) {
            0f
        }
        itemView.findViewById<TextView>(R.id.ratingCount).text = act.getAppInfo().getValue(3)[app.packageName]
        itemView.findViewById<TextView>(R.id.shortDesc).text = act.getAppInfo().getValue(2)[app.packageName]
        // Alpha 0.75 marks a row whose details are still pending. It becomes 1 and clickable only
        // once an icon URL is stored. An app the activity reports unavailable is dimmed to 0.5 and
        // has its icon cleared.
        itemView.alpha = 0.75f
        if (act.getAppInfo().getValue(0)[app.packageName] != null) {
            itemView.alpha = 1f
            itemView.setOnClickListener(AppClickListener(app, freq))
            itemView.findViewById<TextView>(R.id.ratingCount).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_user_small, 0, 0, 0)
        }
        else if (act.isUnavailable(app)) {
            itemView.findViewById<ImageView>(R.id.appIcon).setImageDrawable(null)
            itemView.alpha = 0.5f
        }
    }

    /**
     * Captures the bound app and its row text when the row is bound.
     */
    private inner class AppClickListener(val app: UserApp, val freq: String) : View.OnClickListener {

        /**
         * The coroutine is dispatched to the main thread, so logEvent at the end of onClick runs
         * before the coroutine body does.
         */
        override fun onClick(view: View) {
            act.onAppClicked()
            act.lifecycleScope.launch(Dispatchers.Main) {
                // Suspends until the prevalence actor completes the deferred. A null heatmap means
                // no heatmap extra is added.
                val heatmapDeferred = CompletableDeferred<List<Parcelable>?>()
                act.prevalenceActor.send(MainActivity.PrevalenceState.PrevalenceQuery(app.packageName, heatmapDeferred))
                val heatmap = heatmapDeferred.await()
                val intent = Intent(act, AppDetailActivity::class.java).apply {
                    heatmap?.let {putParcelableArrayListExtra("heatmap", ArrayList(it))}
                    putExtra("pkg", app.packageName)
                    putExtra("name", app.name)
                    putExtra("icon_url", act.getAppInfo().getValue(0)[app.packageName])
                    // Always sends frequency slot 2, whatever the tab.
                    putExtra("freq", app.freq[2].toString())
                    putExtra("rating", act.getAppInfo().getValue(1)[app.packageName])
                    putExtra("rating_count", act.getAppInfo().getValue(3)[app.packageName])
                    putExtra("desc", act.getAppInfo().getValue(2)[app.packageName])
                    putExtra("is_subscribed", act.subscribed)
                }

                // store clicked app information in firebase
                FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
                    val clickInfo = HashMap<String, Any?>().apply {
                        put("app", app.toMap())
                        put("clickedOn", ServerValue.TIMESTAMP)
                        put("tab", tabType)
                    }
                    // Dots are replaced because Realtime Database keys cannot contain '.'.
                    // updateChildren merges the fields, so each new click on a package overwrites
                    // its earlier fields.
                    FirebaseDatabase.getInstance().reference.child("clickHistory/$uid/${app.packageName.replace('.', '_')}")
                            .updateChildren(clickInfo)
                }

                // loadAd is asynchronous, so an ad requested here is normally not yet loaded when
                // the check below runs.
                val mInterstitialAd = act.getInterstitialAd()
                if (!mInterstitialAd.isLoaded) {
                    mInterstitialAd.loadAd(AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("462113A490872F8B0431271E68EED2E6")
                            .addTestDevice("88E54A99CFF7612A8A96C8E32BA2CA78")
                            .build())
                }

                // The counter rises only for unsubscribed users who have a loaded ad. Every third
                // such click shows the ad and opens the detail screen when it closes, for example
                // when the counter goes from 2 to 3. Other clicks open it at once.
                if (!act.subscribed && mInterstitialAd.isLoaded) {
                    act.setAdCounter(act.getAdCounter() + 1)
                    if (act.getAdCounter() % 3 == 0) {
                        mInterstitialAd.setAdListener(object : AdListener() {
                            override fun onAdClosed() {
                                mInterstitialAd.loadAd(AdRequest.Builder()
                                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                                        .addTestDevice("462113A490872F8B0431271E68EED2E6")
                                        .addTestDevice("88E54A99CFF7612A8A96C8E32BA2CA78")
                                        .build())
                                act.startActivity(intent)
                            }
                        })
                        mInterstitialAd.show()
                    } else
                        act.startActivity(intent)
                }
                else
                    act.startActivity(intent)
            }
            // Chooses a specific event name for two packages and a generic one for the rest. Any
            // exception from logging is swallowed so the click still completes.
            try {
                val eventName = when(app.packageName) {
                    "com.faztudo" -> "click_app_freelapp"
                    "com.freelapp.nearby.music.hot.popular.hotmusicnearby" -> "click_app_hotmusic"
                    else -> "click_app"
                }
                act.logEvent(eventName)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * i may be stale after the list changes, so an out-of-range index gives null and nothing is
     * fetched. The job map for tabType must exist. A package already in it is skipped, so each tab
     * fetches a package once while its entry remains.
     */
    fun loadAppDetails(i: Int) {
        val app = try {
            listToWatch.get(i)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
        if (app != null && act.getLoadingJobs()[tabType]!![app.packageName] == null) {
            act.getLoadingJobs()[tabType]!![app.packageName] = act.lifecycleScope.launch {
                // one retry on a failed fetch
                val mDoc = withContext(Dispatchers.Default) {
                    try {
                        // The network call runs on Dispatchers.Default with a 20-second timeout.
                        // ignoreContentType keeps a non-HTML response from throwing.
                        org.jsoup.Jsoup.connect(app.playStoreURL).timeout(20000).followRedirects(true).referrer("http://www.google.com").ignoreContentType(true).get()
                    } catch (e: IOException) {
                        try {
                            org.jsoup.Jsoup.connect(app.playStoreURL).timeout(20000).followRedirects(true).referrer("http://www.google.com").ignoreContentType(true).get()
                        } catch (e: IOException) {
                            null
                        }
                    }
                }
                if (mDoc == null) {
                    // A failed fetch marks the app unavailable and asks for a refresh when
                    // unavailable apps are hidden.
                    act.getUnavailableApps()[app.packageName] = true
                    if (act.hidesUnavailableApps())
                        act.getCommands().send(MainActivity.MainCommand.Refresh)
                }
                else {
                    act.getUnavailableApps()[app.packageName] = false
                    // For each field, the first selector is tried and a second one is used if the
                    // first finds nothing.
                    var iconSource = mDoc.select("img.T75of.sHb2Xb")?.attr("src")
                    if (iconSource.isNullOrEmpty())
                        iconSource = mDoc.select("img[class=cover-image]")?.attr("src")
                    if (iconSource != null)
                        act.getAppInfo().getValue(0)[app.packageName] = "http:$iconSource".replace("http:http", "http")
                    var appRating = mDoc.select("div[class=score]")?.text()
                    if (appRating.isNullOrEmpty())
                        appRating = mDoc.select("div[class=BHMmbe]")?.text()
                    var ratingCount = mDoc.select("span[class=rating-count]")?.text()
                    if (ratingCount.isNullOrEmpty())
                        ratingCount = mDoc.select("span.AYi5wd.TBRnV")?.first()?.text()
                    var desc = mDoc.select("meta[name=description]")?.attr("content")
                    if (appRating != null)
                        // Decimal commas become dots, so "4,5" becomes "4.5", which bindItem can
                        // parse.
                        act.getAppInfo().getValue(1)[app.packageName] = appRating.replace(",", ".")
                    if (ratingCount != null)
                        act.getAppInfo().getValue(3)[app.packageName] = ratingCount
                    if (desc != null)
                        // Keeps only the text before the first period, so "Fast app. Free." gives
                        // "Fast app".
                        act.getAppInfo().getValue(2)[app.packageName] = desc.split(".").first()
                }
                // Sent after both success and failure, so the list can rebind the row with its
                // loaded or unavailable state.
                act.getListChannel().send(MainActivity.ListEvent.DetailsLoaded(app))
            }
        }
    }
}
