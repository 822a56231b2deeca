// Stand-in for Places compat autocomplete, used because its server is not available here.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

/** The picker: the user types "lat,lng"; OK hands a Place at that position to the listener. */
public final class PlaceAutocomplete {
    private PlaceAutocomplete() {}

    /**
     * Searches nothing: the place comes from typed "lat,lng" coordinates and its name is that
     * text, unlike the Places picker, which looks places up through the Places service.
     */
    public static AlertDialog show(Activity activity, PlaceSelectionListener listener) {
        EditText input = new EditText(activity);
        input.setHint("lat,lng");
        input.setSingleLine(true);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Search location")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> deliver(input.getText().toString(), listener))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    private static void deliver(String text, PlaceSelectionListener listener) {
        String[] parts = text.trim().split("\\s*,\\s*");
        try {
            if (parts.length != 2) throw new NumberFormatException();
            double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new NumberFormatException();
            LatLng position = new LatLng(lat, lng);
            String name = text.trim();
            listener.onPlaceSelected(new Place() {
                public LatLng getLatLng() { return position; }
                public CharSequence getName() { return name; }
            });
        } catch (NumberFormatException e) {
            listener.onError(new Status());
        }
    }
}
