/*
 * Engine stand-in (see Engine.java): answers UIText's native method; the engine draws nothing.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIText.class)
public class ShadowUIText extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnDraw(long nativePtr, GraphicsImpl graphics, int width, int height) {
        Engine.record("NativeOnDraw", nativePtr, graphics, width, height);
    }
}
