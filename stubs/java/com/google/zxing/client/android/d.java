/*
 * Stand-in for the barcode-scanner library's handler (com.google.zxing.client.android.d, under
 * the name its callers use), which no public registry serves. It gets the camera manager's
 * messages on the main looper: restart_preview asks the open camera for one frame; a decoded code
 * finishes the scanner with it, a frame without one asks for the next.
 */
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;

public class d extends Handler {
    private final CaptureActivity activity;
    private final b controller;

    d(CaptureActivity activity, b controller) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            requestFrame();
        } else if (message.what == R.id.decode) {
            Result result = ((h) message.obj).decode();
            if (result != null)
                activity.finishWithResult(result);
            else
                requestFrame();
        }
    }

    private void requestFrame() {
        CaptureActivity.b manager = controller.openManager();
        if (manager != null && !activity.isFinishing())
            manager.a(this, R.id.decode);
    }
}
