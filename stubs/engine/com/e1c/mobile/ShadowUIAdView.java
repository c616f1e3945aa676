/*
 * Engine stand-in (see Engine.java): answers UIAdView's native method.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIAdView.class)
public class ShadowUIAdView extends ShadowViewGroup {
    @Implementation
    protected void NativeOnAdViewStatusChanged(long nativePtr, int status) {
        Engine.record("NativeOnAdViewStatusChanged", nativePtr, status);
    }
}
