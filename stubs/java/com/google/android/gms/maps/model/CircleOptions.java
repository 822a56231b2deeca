// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng latLng) { center = latLng; return this; }
    /** Radius in metres. */
    public CircleOptions radius(double metres) { radius = metres; return this; }
    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
}
