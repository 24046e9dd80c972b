/* Stand-in for the map library's Polygon: a filled outline on the map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;
    private boolean visible = true;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public boolean isClickable() {
        return options.clickable;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.redraw();
    }

    /** Ray casting over the outline, in degrees. */
    public boolean contains(LatLng p) {
        // The real Polygon offers no containment test; this one counts crossings of straight edges
        // in raw degrees.
        boolean inside = false;
        List<LatLng> pts = options.points;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            LatLng a = pts.get(i), b = pts.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
