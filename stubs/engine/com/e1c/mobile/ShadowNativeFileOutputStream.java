/*
 * Engine stand-in (see Engine.java): answers NativeFileOutputStream's native methods; what is
 * written is kept per handle.
 */
package com.e1c.mobile;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileOutputStream.class)
public class ShadowNativeFileOutputStream {
    @Implementation
    protected static void NativeWrite(long handle, byte[] buffer, int offset, int count) {
        synchronized (Engine.class) {
            Engine.written.computeIfAbsent(handle, h -> new ByteArrayOutputStream()).write(buffer, offset, count);
        }
    }

    @Implementation
    protected static void NativeClose(long handle) {
        Engine.record("NativeFileOutputStream.close", handle);
    }
}
