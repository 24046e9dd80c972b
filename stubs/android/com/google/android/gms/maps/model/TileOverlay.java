/* Stand-in for the map library's TileOverlay: a layer of tiles that the map draws over itself. */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    public final TileProvider provider;
    public final float transparency;

    public TileOverlay(TileOverlayOptions options) {
        this.provider = options.getTileProvider();
        this.transparency = options.getTransparency();
    }
}
