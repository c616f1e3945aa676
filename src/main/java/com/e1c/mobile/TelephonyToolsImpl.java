package com.e1c.mobile;

/**
 * Holds no state, so cleanup can be called at any time.
 */
public class TelephonyToolsImpl {
    // Nothing is registered for telephony here, so there is nothing to release.
    static void cleanup() {
    }
}
