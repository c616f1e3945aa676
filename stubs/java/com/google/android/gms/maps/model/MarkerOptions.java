/*
 * Stand-in for Google Play services' MarkerOptions (com.google.android.gms.maps.model), which no
 * public registry serves. dQ(String) sets the title, under the name the callers use.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions dQ(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
