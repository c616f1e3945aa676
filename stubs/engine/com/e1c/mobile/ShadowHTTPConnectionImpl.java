/*
 * Engine stand-in (see Engine.java): answers HTTPConnectionImpl's native methods. The body is
 * kept per handle; MD4 is computed for real; the first client certificate is chosen.
 */
package com.e1c.mobile;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HTTPConnectionImpl.class)
public class ShadowHTTPConnectionImpl {
    @Implementation
    protected static void NativeSetEffectiveAuth(long nativeHandle, int value) {
        Engine.record("NativeSetEffectiveAuth", nativeHandle, value);
    }

    @Implementation
    protected static void NativeResultStatus(long nativeHandle, int value) {
        Engine.record("NativeResultStatus", nativeHandle, value);
    }

    @Implementation
    protected static void NativeAddResponseHeader(long nativeHandle, String value) {
        Engine.record("NativeAddResponseHeader", nativeHandle, value);
    }

    @Implementation
    protected static boolean NativeWriteResult(long nativeHandle, byte[] buf, int len) {
        Engine.record("NativeWriteResult", nativeHandle, len);
        synchronized (Engine.class) {
            Engine.received.computeIfAbsent(nativeHandle, h -> new ByteArrayOutputStream()).write(buf, 0, len);
        }
        return true;
    }

    @Implementation
    protected static void NativeError(long nativeHandle, String message, int code) {
        Engine.record("NativeError", nativeHandle, message, code);
    }

    @Implementation
    protected static void NativeCalcMD4(byte[] input, byte[] output) {
        Engine.record("NativeCalcMD4");
        MD4Digest digest = new MD4Digest();
        digest.update(input, 0, input.length);
        digest.doFinal(output, 0);
    }

    @Implementation
    protected static int NativeChooseClientCertificate(long nativeHandle, byte[][] list) {
        Engine.record("NativeChooseClientCertificate", nativeHandle, list);
        return list.length > 0 ? 0 : -1;
    }
}
