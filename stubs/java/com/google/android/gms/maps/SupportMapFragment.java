/*
 * Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps), which no
 * public registry serves: a support-v4 fragment whose view is the stand-in map (see GoogleMap).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final ArrayList<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(getActivity());
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    /** Hands over the map on the main looper when its view exists, else once the view is created. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The real getMapAsync throws when called off the main thread. This stub does not check.
        if (map != null && getView() != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        else
            pending.add(callback);
    }
}
