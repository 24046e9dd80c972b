/* Stand-in for the maps extensions' LazyMarker: its marker is added to the map the first time it is shown. */
package com.androidmapsextensions.lazy;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LazyMarker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private Marker marker;

    public LazyMarker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setVisible(boolean visible) {
        if (marker != null) {
            marker.setVisible(visible);
        } else if (visible) {
            marker = map.addMarker(options);
        }
    }
}
