/*
 * Stand-in for Google Play services' Projection (com.google.android.gms.maps), which no public
 * registry serves: Web Mercator with 256-pixel tiles, between the map's camera and its view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The view pixel where that point is shown. */
    public Point toScreenLocation(LatLng point) {
        double scale = TILE * Math.pow(2, camera.zoom);
        double dx = x(point.longitude) - x(camera.target.longitude);
        if (dx > 0.5)
            dx -= 1;
        else if (dx < -0.5)
            dx += 1;
        double dy = y(point.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180 - (x > 1 ? 360 : 0);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
