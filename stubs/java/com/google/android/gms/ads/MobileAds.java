// Stand-in for AdMob, used because the ad service is not available here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    /** The stand-in has no service to contact. */
    public static void initialize(Context context, String applicationId) {}
}
