/*
 * Passes an activity result's request code, result code and data unchanged to native code.
 */
package com.e1c.mobile;

import android.content.Intent;

public class ActivityResultHandler {
    static native void NativeHandleResult(int requestCode, int resultCode, Intent data);

    static void handleResult(int requestCode, int resultCode, Intent data) {
        NativeHandleResult(requestCode, resultCode, data);
    }
}
