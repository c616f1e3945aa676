/*
 * Engine stand-in (see Engine.java): answers NativeFileInputStream's native methods from the byte
 * arrays that a caller registers per handle (Engine.putFile).
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeFileInputStream.class)
public class ShadowNativeFileInputStream {
    private static byte[] file(long handle) {
        synchronized (Engine.class) {
            byte[] data = Engine.files.get(handle);
            return data == null ? new byte[0] : data;
        }
    }

    @Implementation
    protected static long NativeGetSize(long handle) {
        return file(handle).length;
    }

    @Implementation
    protected static int NativeRead(long handle, long position, byte[] buffer, int offset, int count) {
        byte[] data = file(handle);
        if (position >= data.length)
            return -1;
        int n = (int) Math.min(count, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, n);
        return n;
    }

    @Implementation
    protected static void NativeClose(long handle) {
        Engine.record("NativeFileInputStream.close", handle);
    }
}
