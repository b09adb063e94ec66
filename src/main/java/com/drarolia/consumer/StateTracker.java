/*
 * Holds app-wide static flags and lets a caller run code once pendingUserRefresh turns false, by
 * polling it every second on a new thread.
 */
package com.drarolia.consumer;

public class StateTracker {
    public static boolean waitingForBooking;
    public static boolean pendingUserRefresh;

    public static class Fn { void fn(){} }
    public static void waitForUserRefreshAndRunFn(final Fn fn){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pendingUserRefresh) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                }
                // fn runs on that background thread, not the UI thread.
                fn.fn();
            }
        }).start();
    }
}
