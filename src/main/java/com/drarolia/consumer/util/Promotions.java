/*
 * Handles promo code redemption from a given Context. A dialog collects the code, and the API
 * request runs behind a progress dialog. The user is then updated from the response, and the
 * redemption is handled. A promo for a client that is not in-home opens ChairMassageActivity;
 * anything else shows a confirmation dialog. A MainActivity context is also told about the
 * redemption.
 */
package com.drarolia.consumer.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drarolia.api.Api;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.api.User;
import com.drarolia.consumer.ChairMassageActivity;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.data.ZeelPromoCodeRedemption;

public class Promotions {

  private final Context mContext;

  public Promotions(Context context) {
    mContext = context;
  }

  public void showPromoDialog() {
    showPromoDialog("");
  }

  public void showPromoDialog(String initialText) {
    final View promoDialogView =
        LayoutInflater.from(mContext).inflate(R.layout.input_dialog_text, null);
    final EditText input = (EditText) promoDialogView.findViewById(android.R.id.text1);
    input.setText(initialText);
    final AlertDialog inputDialog = new AlertDialog.Builder(mContext)
        .setTitle("Enter Promo Code")
        .setView(promoDialogView)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Enter", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden explicitly, since the dialog window asks for it to stay
            // visible.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

            onEnterPromoCode(input.getText().toString());
          }
        })
        .create();
    // Set before show() so the keyboard opens together with the dialog.
    inputDialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    inputDialog.show();
  }

  public void onPromoCodeConsumed(Response response) {
    if (mContext instanceof MainActivity) {
      ((MainActivity) mContext).onPromoCodeRedeemed();
    }
    showPromoReedemedDialog(response.promo);
  }

  private void onEnterPromoCode(String text) {
    // Shown before the request starts and dismissed in onFinished.
    final ProgressDialog progressDialog = ProgressDialog.show(mContext, "Promo Code", "Processing…");
    Api.promoCode(text, new SimpleApiHandler(mContext) {
      @Override
      public void response(Response response, String error) {
        // The user is updated from the response first, and the redemption is handled after that.
        User.getUser().updateUserFromResponse(response);
        onPromoCodeConsumed(response);
      }

      @Override
      public void onFinished() {
        try {
          // Any exception from dismissing is swallowed, so the callback always ends without error.
          progressDialog.dismiss();
        } catch (Exception e) {
          /* ignore */
        }
      }
    });
  }

  private void showPromoReedemedDialog(final ZeelPromoCodeRedemption promo) {
    ZeelClient client = getClient(promo);
    // Only a promo of type "client" whose client is found and is not in-home opens the chair
    // massage screen. Everything else, including an unknown client id, gets the text dialog.
    if (client != null && !client.isInHomeClient()) {
      Intent intent = new Intent(mContext, ChairMassageActivity.class);
      intent.putExtra("client", client);
      mContext.startActivity(intent);
    } else {
      new AlertDialog.Builder(mContext)
          .setTitle("Promo Code Redeemed!")
          .setMessage(promo.text)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              onPromoCodeRedeemedDialogOkClicked();
            }
          }).show();
    }
  }

  private ZeelClient getClient(ZeelPromoCodeRedemption promo) {
    // Calling equals on the literal means a null type just gives null.
    if ("client".equals(promo.type)) {
      return User.getUser().getClientWithId(promo.client_id);
    }
    return null;
  }

  /**
   * Empty here; it runs when OK is tapped on the redemption dialog, and a subclass can override it
   * to react.
   */
  public void onPromoCodeRedeemedDialogOkClicked() {
  }
}
