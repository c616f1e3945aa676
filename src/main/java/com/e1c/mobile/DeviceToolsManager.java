package com.e1c.mobile;

/**
 * Called first by CaptureActivity's engine entry points. The capture code shares nothing that
 * needs setting up before use, so there is nothing to do here.
 */
public class DeviceToolsManager {
    /**
     * May be called any number of times; it has no effect.
     */
    static void ensureInitialized() {
    }
}
