/*
 * Stand-in for the barcode-scanner library's activity (com.google.zxing.client.android), which no
 * public registry serves. It shows a SurfaceView and drives the app's camera manager
 * (CameraManagerImpl, through the nested interface b, under the names its callers use): started in
 * onResume, stopped in onPause. A code found finishes it with RESULT_OK and the extras SCAN_RESULT
 * (the text) and SCAN_RESULT_FORMAT; back cancels.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.newcamera.CameraManagerImpl;

public class CaptureActivity extends Activity {
    /** The camera manager, as CameraManagerImpl implements it. */
    public interface b {
        /** The scan rectangle in view pixels. */
        Rect SL();

        /** The scan rectangle in preview-frame pixels. */
        Rect SM();

        /** Closes the camera. */
        void SN();

        /** Starts: opens the camera. */
        void Sc();

        void iX();

        /** Stops: closes the camera. */
        void iZ();

        void a(SurfaceView view);

        void a(d handler);

        /** Torch on or off. */
        void cc(boolean on);

        /** Sends the next preview frame (h) once to that handler with that what. */
        void a(Handler handler, int what);

        /** Fits the preview view to the screen. */
        void S(int width, int height);
    }

    private b manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        com.google.zxing.client.android.b controller = new com.google.zxing.client.android.b();
        manager = new CameraManagerImpl(this, surfaceView, controller);
        manager.a(surfaceView);
        manager.a(new d(this, controller));
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.Sc();
    }

    @Override
    protected void onPause() {
        manager.iZ();
        super.onPause();
    }

    /** The display's rotation, a Surface.ROTATION_* value. */
    public int RX() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    void finishWithResult(Result result) {
        Intent data = new Intent(getIntent().getAction());
        data.putExtra("SCAN_RESULT", result.getText());
        data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
