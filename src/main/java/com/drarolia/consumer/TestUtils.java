/*
 * Both helpers post their work to the current activity's UI thread, where views may be touched.
 * Called from another thread, they return before the click or text change happens.
 */
package com.drarolia.consumer;

import android.widget.TextView;

/**
 * Helpers for driving the current activity's views from tests.
 */
public class TestUtils {
    static void click(final int id) {
        ZeelApplication.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZeelApplication.getCurrentActivity().findViewById(id).callOnClick();
            }
        });
    }


    // Text setter in TextView.
    static void text(final int id, final String text) {
        ZeelApplication.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) ZeelApplication.getCurrentActivity().findViewById(id)).setText(text);
            }
        });
    }
}
