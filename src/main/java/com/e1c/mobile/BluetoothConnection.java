package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;

public class BluetoothConnection {
    static native void NativeOnEnableResult(boolean enabled);

    // The answer to the request to turn Bluetooth on (request 2000).
    static void onEnableResult() {
        // A device without Bluetooth has no adapter and reports false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        NativeOnEnableResult(adapter != null && adapter.isEnabled());
    }
}
