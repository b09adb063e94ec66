/*
 * Shows the terms-of-use page in a WebView, with a close button and an Accept button. The host
 * assigns clickHandler; Accept only calls it and leaves dismissing the dialog to the handler.
 */
package com.drarolia.consumer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TosAcceptanceDialog extends DialogFragment {

    /**
     * The default onClicked does nothing, so callers subclass it to react to acceptance.
     */
    public static class AcceptClickHandler {
        public void onClicked() {

        }

    }

    /**
     * Read when Accept is tapped, so it must be assigned before the dialog is shown.
     */
    public AcceptClickHandler clickHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        ViewGroup v = (ViewGroup)layoutInflater.inflate(R.layout.tos_acceptance_dialog, null);

        // Closing with the X dismisses the dialog without calling the accept handler.
        v.findViewById(R.id.xButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((WebView)v.findViewById(R.id.webView)).setWebViewClient(new WebViewClient());
        ((WebView)v.findViewById(R.id.webView)).loadUrl("https://www.provider.example/app/view/terms-of-use");

        v.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onClicked();
            }
        });

        dialogBuilder.setView(v);

        return dialogBuilder.create();

    }

}
