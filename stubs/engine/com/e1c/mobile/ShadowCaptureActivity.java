/*
 * Engine stand-in (see Engine.java): answers CaptureActivity's native methods. NativeGetStream
 * answers a NativeFileOutputStream on that handle.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    @Implementation
    protected static void NativeOnResult(long handle, String path, String mimeType, int result) {
        Engine.record("NativeOnResult", handle, path, mimeType, result);
    }

    @Implementation
    protected static NativeFileOutputStream NativeGetStream(long handle) {
        Engine.record("NativeGetStream", handle);
        return new NativeFileOutputStream(handle);
    }
}
