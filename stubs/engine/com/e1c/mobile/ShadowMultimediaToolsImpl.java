/*
 * Engine stand-in (see Engine.java): answers MultimediaToolsImpl's native methods.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl {
    @Implementation
    protected static void NativeDownloadTaskComplete(long nativeHandle, long downloadId) {
        Engine.record("NativeDownloadTaskComplete", nativeHandle, downloadId);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long nativeHandle) {
        Engine.record("NativeOnPlayTextComplete", nativeHandle);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long nativeHandle, int position) {
        Engine.record("NativePlayAudioComplete", nativeHandle, position);
    }

    @Implementation
    protected static void NativeTtsInitialized(long nativeHandle) {
        Engine.record("NativeTtsInitialized", nativeHandle);
    }
}
