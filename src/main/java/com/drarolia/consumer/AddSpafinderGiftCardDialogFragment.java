/*
 * Redeems a Spafinder gift card. confirm validates the form, marks it busy and sends the typed
 * number, value and PIN with a fixed partner id through Api.redeemPartnerCredit. A successful
 * response refreshes pricing and closes the dialog only when the host is a ReviewActivity; under
 * any other host the dialog stays open. onFinished clears the busy state whatever the outcome,
 * while errors are left to the base ApiHandler.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.consumer.data.ZeelCreditCard;

import retrofit.RetrofitError;

public class AddSpafinderGiftCardDialogFragment extends DialogFragment {

    /**
     * The partner id sent with every redemption from this dialog.
     */
    private static final int SPAFINDER_PARTNER_ID = 2;

    private EditText mCardNumber;
    private EditText mCardValue;
    private EditText mCardPin;
    private Button mConfirm;
    /**
     * Set from the "card" argument; it only switches the title to the edit wording.
     */
    private ZeelCreditCard mCard;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);

        Bundle args = getArguments();
        if(args != null) {
            mCard = (ZeelCreditCard)args.getSerializable("card");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.dialog_add_spafinder_gift_card, container, false);

        TextView title = (TextView)v.findViewById(R.id.title);

        if(mCard != null) title.setText("Edit Spafinder Card");

        mCardNumber = (EditText)v.findViewById(R.id.card_number);
        // Digits, dashes and spaces are accepted; unlike the credit card dialog, the number is
        // sent exactly as typed, separators included.
        mCardNumber.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return "0123456789- ".toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        });

        mCardValue = (EditText)v.findViewById(R.id.card_value);
        mCardPin = (EditText)v.findViewById(R.id.card_pin);

        // This layout's bar uses the id progress_bar_2.
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar_2);

        mConfirm = (Button)v.findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        mCardNumber.requestFocus();

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    private void confirm() {
        if(!validate()) return;

        String cardNumber = mCardNumber.getText().toString();
        String cardValue = mCardValue.getText().toString();
        String cardPin = mCardPin.getText().toString();

        // The button stays disabled for the length of the request, so a second tap cannot send a
        // duplicate redemption; onFinished re-enables it.
        mProgressBar.setVisibility(View.VISIBLE);
        mConfirm.setEnabled(false);

        Api.redeemPartnerCredit(SPAFINDER_PARTNER_ID, cardNumber, cardValue, cardPin, new ApiHandler(getActivity()) {
            @Override
            public void response(Response response, String responseStr) {

                Activity activity = AddSpafinderGiftCardDialogFragment.this.getActivity();
                // Only a ReviewActivity host refetches pricing and dismisses. For other hosts a
                // success leaves the dialog open, and onFinished re-enables the button.
                if(activity instanceof ReviewActivity) {
                    ((ReviewActivity)activity).refetchPricing();
                    AddSpafinderGiftCardDialogFragment.this.dismiss();
                }
            }

            // Both error overrides only defer to ApiHandler, so its own error handling applies.
            @Override
            public void onError(RetrofitError error) {
                super.onError(error);
            }

            @Override
            public void apiError(Message error, retrofit.client.Response response) {
                super.apiError(error, response);
            }

            // Runs once the request ends, so the form is usable again after success or failure.
            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.INVISIBLE);
                mConfirm.setEnabled(true);
            }
        });

    }

    /**
     * Gathers both failures before returning. The number must be non-empty, and at least one of
     * value or PIN must be given, so an empty value with PIN "1234" passes while both empty shows
     * an alert.
     */
    private boolean validate() {
        boolean valid = true;

        if(mCardNumber.length() == 0) {
            mCardNumber.setError("Required");
            valid = false;
        }

        // This rule spans two fields, so it is reported in an alert rather than as an error on one
        // field.
        if(mCardValue.length() == 0 && mCardPin.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("Either Card Value or Card Pin Is Required")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            valid = false;
        }

        return valid;
    }

}
