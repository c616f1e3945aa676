/*
 * Stand-in for the barcode-scanner library's R (com.google.zxing.client.android), which no public
 * registry serves: the ids of the messages its handler (d) gets.
 */
package com.google.zxing.client.android;

public final class R {
    private R() {
    }

    public static final class id {
        /** Ask the camera manager for one preview frame. */
        public static final int restart_preview = 0x7f0e0001;
        /** A preview frame (h) to decode. */
        public static final int decode = 0x7f0e0002;

        private id() {
        }
    }
}
