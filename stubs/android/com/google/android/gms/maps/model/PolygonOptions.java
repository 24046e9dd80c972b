/* Stand-in for the map library's PolygonOptions. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no varargs add, stroke colour or getters, unlike the library's PolygonOptions.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    boolean clickable;
    float zIndex;
    float strokeWidth = 10f;
    int fillColor;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
