// Stand-in for the maker's location library (com.freelapp.libs.locationservice), used because it is not available here.
package com.freelapp.libs.locationservice;

/** Only the companion's debug switch is used by the app. */
public final class LocationService {
    public static final Companion Companion = new Companion();
    private LocationService() {}

    public static final class Companion {
        private Companion() {}

        public void setDebug(boolean on) {}
    }
}
