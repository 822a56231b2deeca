// Stand-in for AdMob, used because the ad service is not available here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** No ad ever fills unless a test calls setFillForTest(true). State changes at once; listener calls are posted
 *  to the main looper. */
public final class InterstitialAd {
    private static volatile boolean fill;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    /** Test-only: whether later loadAd calls get an ad. */
    public static void setFillForTest(boolean adsFill) { fill = adsFill; }

    public void setAdUnitId(String id) { adUnitId = id; }

    public void setAdListener(AdListener l) { listener = l; }

    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) throw new IllegalStateException("The ad unit ID must be set before loadAd");
        boolean fills = fill;
        loaded |= fills;
        main.post(() -> {
            if (listener == null) return;
            if (fills) listener.onAdLoaded(); else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    /** Shows a loaded ad, which closes at once; does nothing when none is loaded. */
    public void show() {
        // No ad screen appears; the close callback follows at once, where AdMob waits for the
        // user.
        if (!loaded) return;
        loaded = false;
        main.post(() -> { if (listener != null) listener.onAdClosed(); });
    }
}
