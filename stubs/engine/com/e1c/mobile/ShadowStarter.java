/*
 * Engine stand-in (see Engine.java): answers Starter's native method.
 */
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Starter.class)
public class ShadowStarter {
    @Implementation
    protected static void startCmd(String command) {
        Engine.record("startCmd", command);
    }
}
