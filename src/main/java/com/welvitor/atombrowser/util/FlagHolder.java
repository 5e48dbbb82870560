/*
 * Holds one process-wide boolean, false until setEnabled changes it.
 */
package com.welvitor.atombrowser.util;

public class FlagHolder {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        FlagHolder.enabled = enabled;
    }
}
