/*
 * Engine stand-in (see Engine.java): answers UIThread's native methods, recording the thread
 * each call came on.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UIThread.class)
public class ShadowUIThread {
    @Implementation
    protected static void NativeHourglassSync() {
        Engine.record("NativeHourglassSync", Thread.currentThread());
    }

    @Implementation
    protected static void PerformOnSystemThread(long param) {
        Engine.record("PerformOnSystemThread", param, Thread.currentThread());
    }

    @Implementation
    protected static void timerCallback(long param) {
        Engine.record("timerCallback", param, Thread.currentThread());
    }

    @Implementation
    protected static void workItemCallback(long param) {
        Engine.record("workItemCallback", param, Thread.currentThread());
    }
}
