// Stand-in for Places compat autocomplete, used because its server is not available here.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
    CharSequence getName();
}
