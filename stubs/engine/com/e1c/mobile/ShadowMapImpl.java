/*
 * Engine stand-in (see Engine.java): answers MapImpl's native method.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MapImpl.class)
public class ShadowMapImpl extends ShadowActivity {
    @Implementation
    protected void NativeOnFinish(long nativeHandle) {
        Engine.record("NativeOnFinish", nativeHandle);
    }
}
