/*
 * Holds two app identifier constants, one for live builds and one for development builds.
 */
package com.drarolia.consumer;

public class OneSignalConfig {
    public static final String LIVE_APP_ID = "YOUR_ONESIGNAL_LIVE_APP_ID";
    public static final String DEV_APP_ID = "YOUR_ONESIGNAL_DEV_APP_ID";
}
