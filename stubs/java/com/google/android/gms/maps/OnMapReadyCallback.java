/*
 * Stand-in for Google Play services' OnMapReadyCallback (com.google.android.gms.maps), which no
 * public registry serves.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
