// Stand-in for the maker's location library (com.freelapp.libs.locationservice), used because it is not available here.
package com.freelapp.libs.locationservice;

/** Settings object; the app only turns on asking for the location permission when the service starts. */
public final class LocationServiceSettings {
    public static final LocationServiceSettings INSTANCE = new LocationServiceSettings();
    private LocationServiceSettings() {}

    public void setRequestPermissionOnStart(boolean on) {}
}
