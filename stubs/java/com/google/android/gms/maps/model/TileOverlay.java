// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) { tileProvider = options.getTileProvider(); }

}
