/*
 * Reports whether any argument is null or only whitespace; no arguments yields false.
 */
package com.calteno.util;

public class StringUtil {
    public static boolean hasAnyEmptyString(String ...args) {
        boolean r = false;
        for (String arg : args) {
            if (arg==null || arg.trim().isEmpty()) {
                r = true;
                break;
            }
        }
        return r;
    }
}
