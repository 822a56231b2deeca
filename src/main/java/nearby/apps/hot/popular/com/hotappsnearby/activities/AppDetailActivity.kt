/*
 * Shows the detail screen for one app whose data arrives as Intent extras. onCreate copies the
 * extras into fields, titles the collapsing toolbar, loads the icon, links the bottom navigation
 * to the nav host fragment, and sets the floating button to open the app's store page. The fields
 * are assigned only in onCreate, so the lateinit ones must not be read before it runs. The Up
 * button leads back to MainActivity.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView

import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import nearby.apps.hot.popular.com.hotappsnearby.R

class AppDetailActivity : AppCompatActivity() {

    /**
     * Missing string extras are stored as empty strings, so these lateinit fields are always
     * initialised once onCreate finishes.
     */
    lateinit var pkg: String
    lateinit var name: String
    lateinit var freq: String
    lateinit var desc: String
    /**
     * Unlike the other strings, rating and ratingCount stay null when their extras are absent.
     */
    var rating: String? = null
    var ratingCount: String? = null
    private var iconUrl: String? = null
    var subscribed: Boolean = false

    /**
     * Stays null if the Intent carries no "heatmap" list.
     */
    var heatmap: ArrayList<LatLng>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_item_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.detail_toolbar))


        pkg = intent.getStringExtra("pkg") ?: ""
        name = intent.getStringExtra("name") ?: ""
        iconUrl = intent.getStringExtra("icon_url") ?: ""
        freq = intent.getStringExtra("freq") ?: ""

        rating = intent.getStringExtra("rating")
        ratingCount = intent.getStringExtra("rating_count")
        desc = intent.getStringExtra("desc") ?: ""
        subscribed = intent.getBooleanExtra("is_subscribed", false)
        heatmap = intent.getParcelableArrayListExtra("heatmap")
        Log.e("TAG", heatmap.toString())

        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        collapsingToolbarLayout.title = name

        val appIcon = collapsingToolbarLayout.findViewById<AppCompatImageView>(R.id.appIcon)


        // Load the larger icon variant, showing the original URL as thumbnail meanwhile
        appIcon?.let { imageView ->
            iconUrl?.let { url ->
                Glide
                        .with(imageView)
                        .load(url.replace("=s180", "=s350"))
                        .thumbnail(Glide
                                .with(imageView)
                                .load(url))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)
            }
        }


        val navView: BottomNavigationView = findViewById(R.id.bottomNavigationAppDetailView)
        // Needs the nav host fragment from activity_item_detail to exist, so this runs after
        // setContentView.
        navView.setupWithNavController(findNavController(R.id.my_nav_host_fragment))


        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { _ ->
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$pkg&referrer=utm_source%3Dreferrer.example%26utm_medium%3Dapp")
            })
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        collapsingToolbarLayout?.run {
            setExpandedTitleColor(ContextCompat.getColor(this@AppDetailActivity, R.color.colorPrimaryDark))
        }

    }


    /**
     * Up is handled by navigating explicitly to MainActivity; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                navigateUpTo(Intent(this, MainActivity::class.java))
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
