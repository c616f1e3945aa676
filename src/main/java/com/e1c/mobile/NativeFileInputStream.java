/*
 * Reads an engine-side file through a native handle. The read position is kept on the Java side
 * and passed with every NativeRead. Because the engine reads at whatever position it is given,
 * mark and reset only save and restore position. close hands the handle back once, and after that
 * read and available throw.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;

public class NativeFileInputStream extends InputStream {
    private long nativeHandle;
    private long position;
    private long markPosition;

    static native long NativeGetSize(long handle);
    static native int NativeRead(long handle, long position, byte[] buffer, int offset, int count);
    static native void NativeClose(long handle);

    @Keep
    public NativeFileInputStream(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking with 0xFF keeps a byte of value 0xFF (255) from reading as -1, the end-of-stream
        // marker.
        return read(b, 0, 1) == 1? b[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if(nativeHandle == 0)
            throw new IOException("Stream closed");
        if(count == 0)
            return 0;

        // Only a positive count advances position; zero or a negative result is returned
        // unchanged.
        int len = NativeRead(nativeHandle, position, buffer, offset, count);
        if(len > 0)
            position += len;
        return len;
    }

    @Override
    public int available() throws IOException {
        if(nativeHandle == 0)
            throw new IOException("Stream closed");

        // Remaining bytes are size minus position, clamped to 0..Integer.MAX_VALUE; for example,
        // size 10 at position 12 gives 0.
        return (int)Math.min(Integer.MAX_VALUE, Math.max(0, NativeGetSize(nativeHandle) - position));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        // readLimit is ignored, because any earlier position can be restored.
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        position = markPosition;
    }

    @Override
    public void close() throws IOException {
        if(nativeHandle != 0) {
            NativeClose(nativeHandle);
            nativeHandle = 0;
        }
    }
}
