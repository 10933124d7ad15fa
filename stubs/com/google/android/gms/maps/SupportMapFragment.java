// Stand-in for Google Maps' SupportMapFragment: a fragment whose view is a plain FrameLayout and which hands
// a stand-in GoogleMap to each getMapAsync callback on the main looper once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4DA); // a plain land colour where the tiles would be
        if (map == null) map = new GoogleMap(view);
        else map.view = view;
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) pending.add(callback);
        else deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        main.post(() -> callback.onMapReady(ready));
    }

    /** Stand-in only: the map handed to getMapAsync callbacks, or null before the view exists. */
    public GoogleMap peekMap() {
        return map;
    }
}
