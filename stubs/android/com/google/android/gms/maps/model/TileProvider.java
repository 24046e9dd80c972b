/* Stand-in for the map library's TileProvider: the map asks it, off the main thread, for the tiles in view. */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
