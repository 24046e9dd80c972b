/* Stand-in for the map library's Projection: Web Mercator between the camera's view and the globe. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double centerX, centerY, scale;
    final int width, height;
    /** The latitude of the square world's edges. */
    static final double MAX_LAT = 85.05112878;

    Projection(LatLng target, float zoom, int width, int height) {
        this.scale = Math.pow(2, zoom);
        this.centerX = worldX(target.longitude) * scale;
        this.centerY = worldY(target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    /** x of a longitude on a 256 px world at zoom 0. */
    static double worldX(double lon) {
        return (lon + 180) / 360 * 256;
    }

    static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256))));
        return new LatLng(lat, x / 256 * 360 - 180);
    }

    PointF toScreen(LatLng latLng) {
        return new PointF((float) (worldX(latLng.longitude) * scale - centerX + width / 2.0),
                (float) (worldY(latLng.latitude) * scale - centerY + height / 2.0));
    }

    public Point toScreenLocation(LatLng latLng) {
        PointF p = toScreen(latLng);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    /**
     * Longitudes past 180 degrees either way come back unwrapped, since this LatLng keeps them;
     * the real LatLng wraps them into range.
     */
    public LatLng fromScreenLocation(Point point) {
        return fromWorld((centerX + point.x - width / 2.0) / scale, (centerY + point.y - height / 2.0) / scale);
    }

    /**
     * Only the bounds are set here; the real VisibleRegion also holds the four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
