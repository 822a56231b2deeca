// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, myLocationButton = true, mapToolbar = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }
}
