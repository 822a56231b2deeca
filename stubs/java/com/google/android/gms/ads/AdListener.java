// Stand-in for AdMob, used because the ad service is not available here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
}
