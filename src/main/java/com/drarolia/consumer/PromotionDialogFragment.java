/*
 * Builds the dialog from its two arguments, an image view inside an AlertDialog, and reports the
 * promotion's life to the server through Api with a handler that swallows every outcome. A view is
 * reported once per real showing, an open on a tap on the image, and a close on cancel; each
 * report reads the promotion id from the arguments.
 */
package com.drarolia.consumer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.common.base.Strings;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.data.ZeelPromotion;

import retrofit.RetrofitError;

/**
 * Shows a promotion: its image (the "bitmap" argument, loaded by the caller) for the "promo"
 * argument. A tap on the image follows the promotion's action_url like a deep link. The server is
 * told when the promotion is viewed, opened and closed.
 */
public class PromotionDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both arguments must be set by the caller; the promotion is read again in onCancel, as
        // the dialog keeps no field.
        final ZeelPromotion promo = (ZeelPromotion) getArguments().getSerializable("promo");
        Bitmap bitmap = getArguments().getParcelable("bitmap");

        ImageView image = new ImageView(getActivity());
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open is reported first, whether or not the promotion has a link to follow.
                Api.openedPromo(promo.id, trackingHandler());
                if (!Strings.isNullOrEmpty(promo.action_url)) {
                    MainActivity.handleDeeplinks(getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(promo.action_url)));
                }
                // dismiss() does not go through onCancel, so a tap reports an open and no close.
                dismiss();
            }
        });

        // Only a first showing counts as a view, not a recreation.
        if (savedInstanceState == null) {
            Api.viewedPromo(promo.id, trackingHandler());
        }
        return new AlertDialog.Builder(getActivity()).setView(image).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs when the dialog is canceled, by Back or a touch outside it, so the server hears of
        // a close only when the image was not tapped.
        super.onCancel(dialog);
        ZeelPromotion promo = (ZeelPromotion) getArguments().getSerializable("promo");
        Api.closedPromo(promo.id, trackingHandler());
    }

    /**
     * The tracking calls are silent: their failures never reach the user.
     */
    private ApiHandler trackingHandler() {
        // The empty overrides drop the response and every error, so none of them shows anything.
        return new ApiHandler(getActivity().getApplicationContext()) {
            @Override
            public void response(Response response, String responseBody) {
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
            }

            @Override
            public void onError(RetrofitError error) {
            }

            @Override
            public void onApiCallFailure(Throwable throwable) {
            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }
        };
    }
}
