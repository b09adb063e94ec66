/*
 * ApiHandler subclass that shows messages in a plain alert with a single Dismiss button and
 * reports itself as a simple request.
 */
package com.drarolia.api;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

import com.drarolia.consumer.ZeelApplication;

public abstract class SimpleApiHandler extends ApiHandler {
    public SimpleApiHandler(Context context) {
        super(context);
    }


    @Override
    protected void showDialog(String title, String message) {
        // Builds the alert on the activity ZeelApplication reports as current, not on the
        // constructor's context. If that window's token is no longer valid, show() throws
        // BadTokenException and the message is dropped.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(ZeelApplication.getCurrentActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Dismiss", null);
            builder.create().show();

        } catch (WindowManager.BadTokenException e) {
        }
    }

    @Override
    protected boolean isSimpleRequest() {
        return true;
    }
}
