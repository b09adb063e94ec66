/*
 * Static exception-logging entry point with a process-wide enabled flag that starts false.
 */
package com.drarolia.api;

public class CLLoggingUtils {

    public static boolean enabled = false;

    public static void log(Exception e) {
    }
}
