/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps), which no public
 * registry serves. The map view is a plain placeholder: one solid background, each marker a solid
 * dot with its title (the titles are also the view's content description). Camera changes reach
 * the listener on the main looper, after the move, as a real map reports them.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final View view;
    private final ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnCameraChangeListener cameraListener;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean laidOut;

    GoogleMap(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Like a real map, reports its first camera position once it has a size.
                if (!laidOut && w > 0 && h > 0) {
                    laidOut = true;
                    reportCamera();
                }
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.rgb(200, 228, 200));
                Projection projection = getProjection();
                paint.setTextSize(14 * getResources().getDisplayMetrics().density);
                for (MarkerOptions marker : markers) {
                    Point p = projection.toScreenLocation(marker.getPosition());
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y, 8, paint);
                    if (marker.getTitle() != null) {
                        paint.setColor(Color.BLACK);
                        canvas.drawText(marker.getTitle(), p.x + 10, p.y - 10, paint);
                    }
                }
            }
        };
    }

    /**
     * Returns nothing here, whereas the real addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        ArrayList<String> titles = new ArrayList<String>();
        for (MarkerOptions marker : markers)
            if (marker.getTitle() != null)
                titles.add(marker.getTitle());
        view.setContentDescription(TextUtils.join(", ", titles));
        view.invalidate();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** Moves the camera, then tells the listener the new position. */
    public void a(CameraUpdate update) {
        camera = update.resolve(view.getWidth(), view.getHeight());
        view.invalidate();
        reportCamera();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    private void reportCamera() {
        final CameraPosition position = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null)
                    cameraListener.onCameraChange(position);
            }
        });
    }
}
