/*
 * Stand-in for the maps extensions' SupportMapFragment: the served one is built on the pre-AndroidX
 * support library and the real maps, so it cannot load beside androidx fragments here.
 */
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {
}
