/*
 * Engine stand-in (see Engine.java): answers App's native methods. NativeLoadLibs answers true
 * (loadLibs, which only a test sets, makes it answer false); NativeAppInit shows the engine's
 * first screen, an empty view, through App.show.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    public static volatile boolean loadLibs = true;

    @Implementation
    protected static boolean NativeLoadLibs() {
        Engine.record("NativeLoadLibs");
        return loadLibs;
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean state) {
        Engine.record("NativeApplicationStateChanged", state);
    }

    @Implementation
    protected static void NativeAppInit(String cmd) {
        Engine.record("NativeAppInit", cmd);
        App.show(UIView.create(1));
    }

    @Implementation
    protected static void NativeAppTerm() {
        Engine.record("NativeAppTerm");
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        Engine.record("NativeUnLoadLibs");
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        Engine.record("NativeOnLowMemory");
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        Engine.record("NativeOnLocaleChanged");
    }

    @Implementation
    protected static void NativeOnBack() {
        Engine.record("NativeOnBack");
    }

    @Implementation
    protected static void NativeOnPermission(long requestPtr, boolean succeed) {
        Engine.record("NativeOnPermission", requestPtr, succeed);
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientationAngle) {
        Engine.record("NativeOnOrientationChanged", orientationAngle);
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int x, int y, int height) {
        Engine.record("NativeOnDesktopVisibleAreaChanged", x, y, height);
    }
}
