// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider provider) { tileProvider = provider; return this; }
    public TileProvider getTileProvider() { return tileProvider; }
}
