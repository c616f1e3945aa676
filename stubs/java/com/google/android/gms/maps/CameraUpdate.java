/*
 * Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps), which no public
 * registry serves: a camera move, to a point and zoom or to the bounds that must fit the map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MAX_ZOOM = 21;

    private final LatLngBounds bounds;
    private final int padding;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * The position this update gives a map view of that size. Bounds: the largest zoom (Web
     * Mercator, 256-pixel tiles, at most 21) at which they fit the view less the padding on each side.
     */
    CameraPosition resolve(int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, Math.min(zoom, MAX_ZOOM));
        // Here bounds resolve against whatever size the view has. The real map throws
        // IllegalStateException for this update before the map has been laid out.
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west)
            east += 1; // across the antimeridian
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double zoomX = log2((width - 2 * padding) / (Projection.TILE * (east - west)));
        double zoomY = log2((height - 2 * padding) / (Projection.TILE * (south - north)));
        float fit = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(centre, fit);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
