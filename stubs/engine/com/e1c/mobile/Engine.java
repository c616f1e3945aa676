/*
 * Stand-in for the native engine (libstarter, lib1cem), which is not part of this repository.
 * The Shadow* classes beside this file answer the project's `native` methods under Robolectric;
 * every call is recorded here, with its handle and arguments, for a caller (Launch, a test) to read.
 */
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    /** One call that the engine received: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    /** Bodies received through HTTPConnectionImpl.NativeWriteResult, per handle. */
    static final Map<Long, ByteArrayOutputStream> received = new HashMap<>();
    /** What was written to the stream that CaptureActivity.NativeGetStream answers, per handle. */
    static final Map<Long, ByteArrayOutputStream> written = new HashMap<>();
    /** Engine files that NativeFileInputStream reads, registered by a caller per handle. */
    static final Map<Long, byte[]> files = new HashMap<>();

    private Engine() {
    }

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
        Engine.class.notifyAll();
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of that name, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                result.add(call);
        return result;
    }

    /** Waits at most timeoutMs for a call of that name; null when none came. */
    public static synchronized Call await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Call> found = calls(name);
            if (!found.isEmpty())
                return found.get(found.size() - 1);
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            Engine.class.wait(left);
        }
    }

    /**
     * On the main thread: idles the main looper until a call of that name has come (at most
     * about 5 s), as the engine's own thread posts its work there.
     */
    public static void idleUntil(String name) throws InterruptedException {
        for (int i = 0; i < 500 && calls(name).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static synchronized byte[] received(long handle) {
        ByteArrayOutputStream body = received.get(handle);
        return body == null ? new byte[0] : body.toByteArray();
    }

    public static synchronized byte[] written(long handle) {
        ByteArrayOutputStream out = written.get(handle);
        return out == null ? new byte[0] : out.toByteArray();
    }

    public static synchronized void putFile(long handle, byte[] data) {
        files.put(handle, data);
    }

    public static synchronized void reset() {
        calls.clear();
        received.clear();
        written.clear();
        files.clear();
    }
}
