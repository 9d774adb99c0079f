package net.melvirix.android.explorrando.map;

import com.google.android.gms.maps.GoogleMap;

/**
 * Groups the map's markers in collections. Set as the map's OnMarkerClickListener, it sends each
 * marker click to the listener of the collection that holds the marker. The work is done by
 * android-maps-utils' MarkerManager.
 */
public class MarkerManager extends com.google.maps.android.MarkerManager {

    public MarkerManager(GoogleMap map) {
        // All behaviour comes from the android-maps-utils superclass; this subclass only gives it
        // a name in this package.
        super(map);
    }
}
