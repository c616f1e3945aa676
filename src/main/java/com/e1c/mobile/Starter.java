package com.e1c.mobile;

public class Starter {
    // The query of a VIEW intent, kept until the engine takes it.
    static String pendingCommand;

    /**
     * Implemented in the engine's native library, which must be loaded before this is called.
     */
    static native void startCmd(String command);
}
