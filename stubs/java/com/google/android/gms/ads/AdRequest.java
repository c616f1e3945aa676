/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no public registry
 * serves: one ad request, with the devices that get test ads.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * ERROR_CODE_INVALID_REQUEST is public in the real SDK but package-private here.
 */
public final class AdRequest {
    /** The request was invalid, for instance without an ad unit id. */
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<String>(testDevices));
        }
    }
}
