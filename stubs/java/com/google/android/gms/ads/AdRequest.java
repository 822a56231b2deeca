// Stand-in for AdMob, used because the ad service is not available here.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) { this.testDevices = List.copyOf(testDevices); }

    public static final class Builder {
        private final List<String> devices = new ArrayList<>();
        public Builder addTestDevice(String deviceId) { devices.add(deviceId); return this; }
        public AdRequest build() { return new AdRequest(devices); }
    }
}
