/*
 * Engine stand-in (see Engine.java): answers ActivityResultHandler's native method.
 */
package com.e1c.mobile;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityResultHandler.class)
public class ShadowActivityResultHandler {
    @Implementation
    protected static void NativeHandleResult(int requestCode, int resultCode, Intent data) {
        Engine.record("NativeHandleResult", requestCode, resultCode, data);
    }
}
