// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps.model;

/** One map tile: width and height in pixels, data an encoded image. */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
