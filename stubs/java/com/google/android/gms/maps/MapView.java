// Stand-in for Google Maps, used because its renderer is not available here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain coloured view holding one GoogleMap; lifecycle calls are only recorded. */
public class MapView extends FrameLayout {
    private GoogleMap map;
    private String lifecycleState = "initialized";

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DA);
    }

    /** Calls back with this view's one GoogleMap, posted to the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) map = new GoogleMap();
            callback.onMapReady(map);
        });
    }

    /** The last lifecycle call forwarded: created, started, resumed, paused, stopped or destroyed. */
    public String getLifecycleState() { return lifecycleState; }

    public void onCreate(Bundle savedInstanceState) { lifecycleState = "created"; }
    public void onStart() { lifecycleState = "started"; }
    public void onResume() { lifecycleState = "resumed"; }
    public void onPause() { lifecycleState = "paused"; }
    public void onStop() { lifecycleState = "stopped"; }
    public void onDestroy() { lifecycleState = "destroyed"; }
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
}
