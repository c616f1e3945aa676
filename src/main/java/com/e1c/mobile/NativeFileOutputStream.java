package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An engine file opened for writing, known to Java only by its handle. The engine creates it
 * (CaptureActivity.NativeGetStream); the bytes go to the engine as they are written.
 */
public class NativeFileOutputStream extends OutputStream {
    /**
     * Zero once the stream is closed.
     */
    private long handle;

    @Keep
    NativeFileOutputStream(long handle) {
        this.handle = handle;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are written.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (handle == 0)
            throw new IOException("Stream closed");
        // The engine receives the whole buffer together with offset and count.
        NativeWrite(handle, buffer, offset, count);
    }

    /**
     * Hands the handle back to the engine once; later writes fail.
     */
    @Override
    public void close() {
        if (handle != 0) {
            NativeClose(handle);
            handle = 0;
        }
    }

    static native void NativeWrite(long handle, byte[] buffer, int offset, int count);
    static native void NativeClose(long handle);
}
