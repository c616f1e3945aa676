/*
 * Engine stand-in (see Engine.java): answers PushNotificationService's native methods. NativeFake
 * returns normally, as it does once the engine is loaded.
 */
package com.e1c.mobile;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    @Implementation
    protected static void NativeFake() {
        Engine.record("NativeFake");
    }

    @Implementation
    protected static void NativeHandleExtras(Bundle extras) {
        Engine.record("NativeHandleExtras", extras);
    }
}
