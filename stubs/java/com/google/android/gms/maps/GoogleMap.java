// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Draws nothing; keeps the camera and what was added so code and tests can read them back. */
public final class GoogleMap {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    GoogleMap() {}

    public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }
    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }

    public TileOverlay addTileOverlay(TileOverlayOptions o) { TileOverlay t = new TileOverlay(o); overlays.add(t); return t; }
    public Marker addMarker(MarkerOptions o) { Marker m = new Marker(o); markers.add(m); return m; }

    /** Removes every marker and tile overlay. */
    public void clear() { markers.clear(); overlays.clear(); }

    /**
     * The Maps GoogleMap has no getter for its markers; only code run against this stub can use
     * it.
     */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public List<TileOverlay> getTileOverlays() { return Collections.unmodifiableList(overlays); }
}
