/*
 * Turns a null string into the empty string and passes any other value through unchanged.
 */
package com.welvitor.atombrowser.util;

public class StringUtils {
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
