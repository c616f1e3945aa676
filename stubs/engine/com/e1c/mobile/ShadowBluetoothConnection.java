/*
 * Engine stand-in (see Engine.java): answers BluetoothConnection's native method.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothConnection.class)
public class ShadowBluetoothConnection {
    @Implementation
    protected static void NativeOnEnableResult(boolean enabled) {
        Engine.record("NativeOnEnableResult", enabled);
    }
}
