/* Stand-in for the map library's TileOverlayOptions. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private float transparency;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    /**
     * Unlike the real method, this accepts values outside 0 to 1.
     */
    public TileOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }
}
