/*
 * Reloads the same interstitial ad each time it is closed, so another ad starts loading before the
 * next show. Each request marks three fixed devices as test devices.
 */
package nearby.apps.hot.popular.com.hotappsnearby.activities

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class InterstitialRetryListener(private val interstitial: InterstitialAd) :
    AdListener() {

    override fun onAdClosed() {
        // Reload ad
        val adReq = AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("462113A490872F8B0431271E68EED2E6")
            .addTestDevice("88E54A99CFF7612A8A96C8E32BA2CA78")
            .build()
        // This loads into the instance given at construction, not into whichever ad raised the
        // event.
        interstitial.loadAd(adReq)
    }
}
