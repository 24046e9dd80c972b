/* Stand-in for the map library's SupportMapFragment: an androidx Fragment whose view is the map. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(requireContext());
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    /** Calls back on the main thread once the map's view exists, as the real one does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) deliver();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
            callbacks.clear();
            for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
        });
    }
}
