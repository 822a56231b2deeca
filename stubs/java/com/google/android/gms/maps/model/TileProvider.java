// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned by getTile when a tile has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
