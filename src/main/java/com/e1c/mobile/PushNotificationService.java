package com.e1c.mobile;

import android.content.Intent;
import android.os.Bundle;

public class PushNotificationService {
    // Fails with UnsatisfiedLinkError while the engine isn't loaded.
    static native void NativeFake();
    /**
     * The engine receives the whole extras bundle.
     */
    static native void NativeHandleExtras(Bundle extras);

    // An intent from a tapped notification carries its message as extras.
    static void handleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Without extras there is no message, so the engine is not called.
        if (extras != null && !extras.isEmpty()) {
            NativeHandleExtras(extras);
        }
    }

    static void handleNewIntent(Intent intent) {
        // Later intents get the same handling as the first one.
        handleIntent(intent);
    }
}
