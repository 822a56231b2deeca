// Stand-in for AdMob, used because the ad service is not available here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static volatile String appId;

    private MobileAds() {}

    /** Records the app id; the stand-in has no service to contact. */
    public static void initialize(Context context, String applicationId) { appId = applicationId; }
}
