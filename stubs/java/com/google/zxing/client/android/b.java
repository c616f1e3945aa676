/*
 * Stand-in for the barcode-scanner library's camera controller (com.google.zxing.client.android.b,
 * under the name its callers use), which no public registry serves: the camera manager tells it
 * when the camera has opened and closed, and the scanner's handler asks the open one for frames.
 */
package com.google.zxing.client.android;

public class b {
    private CaptureActivity.b openManager;

    /** The camera manager has opened the camera. */
    public synchronized void a(CaptureActivity.b manager) {
        openManager = manager;
    }

    /** The camera manager has closed the camera. */
    public synchronized void iM() {
        openManager = null;
    }

    synchronized CaptureActivity.b openManager() {
        return openManager;
    }
}
