// Stand-in for Places compat autocomplete, used because its server is not available here.
package com.google.android.libraries.places.compat.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);
    void onError(Status status);
}
