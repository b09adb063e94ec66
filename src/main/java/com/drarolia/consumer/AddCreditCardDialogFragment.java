/*
 * Collects a card's name, number, expiry, zip and CVV, checks them locally, then hands the number,
 * expiry year and month and CVV to BraintreeHandler for tokenizing. The callbacks are registered
 * in onCreate through initBrainTree, so they exist before any confirm. On a nonce they send the
 * card name and nonce to Api2.createPaymentProfile, refresh the hosting activity by its type and
 * dismiss. On an error they clear the busy state and show an alert. The progress bar and confirm
 * button are shared state: confirm sets the busy state and the error callback clears it.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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

import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.giftcard.ReviewGiftCardActivity;
import com.drarolia.consumer.giftcard.SelectGiftDetailsActivity;
import com.drarolia.consumer.membership.BraintreeHandler;
import com.drarolia.consumer.membership.CardUtils;
import com.drarolia.consumer.settings.CreditCardListActivity;
import com.drarolia.consumer.util.ExpirationDateTextWatcher;

import org.apache.commons.validator.routines.CreditCardValidator;

public class AddCreditCardDialogFragment extends DialogFragment {

    /**
     * Left package-private, unlike the other views, so TestCardDataClickListener can write into
     * them; all five are null until onCreateView runs.
     */
    EditText mCardName;
    EditText mCardNumber;
    EditText mExpiration;
    EditText mZip;
    EditText mCvv;
    private Button mConfirm;
    /**
     * Read from the "card" argument in onCreate; here it only decides whether the title reads as
     * editing rather than adding.
     */
    private ZeelCreditCard mCard;
    private ProgressBar mProgressBar;
    private boolean useBTDebugLogging = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);

        Bundle args = getArguments();
        if(args != null) {
            mCard = (ZeelCreditCard)args.getSerializable("card");
        }

        // Runs once per fragment instance, before the view exists; the callbacks use mCardName,
        // mConfirm and mProgressBar only when they fire, by which time onCreateView has set them.
        initBrainTree();

    }

    private void initBrainTree() {
        // Both callbacks are set to null before initBrainTree is handed this fragment's
        // BraintreeFn.
        BraintreeHandler.Companion.setOnNonceCreated(null);
        BraintreeHandler.Companion.setOnError(null);

        BraintreeHandler.Companion.initBrainTree(getActivity(),
                new BraintreeFn() {
                    @Override
                    public void onNonceCreated(String nonce) {

                        // Only the nonce and the typed card name are sent to create the payment
                        // profile; the raw card details are not part of this call.
                        Api2.createPaymentProfile(
                            mCardName.getText().toString(),
                            nonce,
                            new ApiHandler(getActivity()) {
                                @Override
                                public void response(Response response, String responseStr) {
                                    // The activity is looked up when the response arrives. Each of
                                    // the four known hosts is told to refresh its card data, and
                                    // any other host gets no refresh, but the dialog is still
                                    // dismissed.
                                    Activity parentActivity = AddCreditCardDialogFragment.this.getActivity();
                                    if(parentActivity instanceof ReviewActivity) {
                                        ((ReviewActivity)parentActivity).setDefaultCard();
                                    } else if(parentActivity instanceof ReviewGiftCardActivity) {
                                        ((ReviewGiftCardActivity)parentActivity).setDefaultCard();
                                    } else if(parentActivity instanceof CreditCardListActivity) {
                                        ((CreditCardListActivity)parentActivity).updateList();
                                    } else if(parentActivity instanceof SelectGiftDetailsActivity) {
                                        ((SelectGiftDetailsActivity)parentActivity).setDefaultCard();
                                    }

                                    AddCreditCardDialogFragment.this.dismiss();
                                }
                            }
                        );


                    }

                    @Override
                    public void onError(Exception error) {
                        // On a tokenizing error the progress bar is hidden and mConfirm is enabled
                        // again, so the user can retry.
                        hideProgressBar();
                        mConfirm.setEnabled(true);
                        showDialog("Error Adding Card", error.getMessage());
                    }

                }
        );
    }

    /**
     * The alert is built on the hosting activity; if its window can no longer show one, the
     * BadTokenException is swallowed and nothing is shown.
     */
    protected void showDialog(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Dismiss", null);
            builder.create().show();
        } catch(WindowManager.BadTokenException e) {
            // activity not visible
        }
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.dialog_add_credit_card, container, false);

        TextView title = (TextView)v.findViewById(R.id.title);

        // The hsa argument overrides this: with a card and hsa the title becomes "Edit HSA/FSA
        // card", with hsa alone "Add HSA/FSA card", and with neither the layout's own title stays.
        if(mCard != null) title.setText("Edit Credit Card");

        if ( getArguments() != null && getArguments().containsKey("hsa") ) {
            if (mCard == null) title.setText("Add HSA/FSA card");
            else title.setText("Edit HSA/FSA card");
        }

        mCardName = (EditText)v.findViewById(R.id.card_name);

        mCardNumber = (EditText)v.findViewById(R.id.card_number);
        // Digits, dashes and spaces can be typed; getCardNumber strips the separators before
        // validation and tokenizing.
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

        mExpiration = (EditText)v.findViewById(R.id.expiration);
        mZip = (EditText)v.findViewById(R.id.zip);
        mCvv = (EditText)v.findViewById(R.id.cvv);
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

        mExpiration.addTextChangedListener(new ExpirationDateTextWatcher(mExpiration));

        mConfirm = (Button)v.findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        mCardNumber.requestFocus();

        setTestCardDataUi(v);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Asks for the soft keyboard to be shown when the dialog opens, to go with the focus given
        // to the card number field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * Nothing is sent unless every field passes validate. After that the form stays locked with
     * the progress bar shown until the error callback re-enables it or a created profile dismisses
     * the dialog.
     */
    private void confirm() {
        //tokenize credit card info via Braintree
        if(!validate()) return;

        String cname = mCardName.getText().toString();
        String cnum = getCardNumber();
        String cType = getCreditCardType(cnum);
        String cL4Digits = cnum.substring(cnum.length() - 4, cnum.length());
        String cexpiration = mExpiration.getText().toString();
        // validate has ensured the text is five characters with '/' at index 2, so "07/26" gives
        // month "07" and year "26".
        String cExpMM = cexpiration.substring(0, 2);
        String cExpYY = cexpiration.substring(3);
        String cZip = mZip.getText().toString();
        String cCvv = mCvv.getText().toString();

        mProgressBar.setVisibility(View.VISIBLE);
        mConfirm.setEnabled(false);

        // Year comes before month in this call; CardUtils pulls both from the MM/YY text.
        BraintreeHandler.Companion.tokenizeCreditCardViaBraintree(
            cnum,
            CardUtils.Companion.getYYfromMMYYStr(cexpiration),
            CardUtils.Companion.getMMfromMMYYStr(cexpiration),
            cCvv
        );
    }

    /**
     * Every field is checked even after one fails, so all the errors appear at once; the card name
     * is not checked.
     */
    private boolean validate() {
        boolean valid = true;

        String number = getCardNumber();
        if(!isValidCreditCardNumber(number)) {
            mCardNumber.setError("Invalid card number");
            valid = false;
        }

        // The zip must be 1 to 20 characters long, so "93003" passes and an empty field shows
        // "Required".
        if(mZip.length() == 0) {
            mZip.setError("Required");
            valid = false;
        } else if(mZip.length() > 20) {
            mZip.setError("Invalid");
            valid = false;
        }

        // The || short-circuits, so charAt(2) is only read when the text has exactly five
        // characters; "12/28" passes while "1/28" or "12-28" fails.
        if(
            mExpiration.length() != 5 ||
            mExpiration.getText().charAt(2) != '/'
        ) {
            mExpiration.setError("Invalid expiration date");
            valid = false;
        }

        // Only the length is tested here: 3 or 4 characters pass, and anything else sets the
        // error.
        if(
            mCvv.length() == 3 ||
            mCvv.length() == 4
        ) {

        } else {
            mCvv.setError("Invalid CVV");
            valid = false;
        }

        return valid;
    }

    /**
     * Removes spaces and dashes, so "1234-5678 9012 3456" becomes "1234567890123456".
     */
    private String getCardNumber() {
        String number = mCardNumber.getText().toString();
        number = number.replace(" ", "");
        number = number.replace("-", "");
        return number.trim();
    }

    private boolean isValidCreditCardNumber(String ccNumber)
    {
        // A validator built with no arguments checks the number against its default card types,
        // including a checksum, so an all-digit string of a plausible length can still fail.
        CreditCardValidator cV = new CreditCardValidator();
        return cV.isValid(ccNumber);
    }

    /**
     * The first issuer validator that accepts the number wins, tried in the order shown; a number
     * that none accept yields "Unknown".
     */
    private String getCreditCardType(String cNumber) {
        if (CreditCardValidator.AMEX_VALIDATOR.isValid(cNumber)) {
            return "American Express";
        }
        else if (CreditCardValidator.DINERS_VALIDATOR.isValid(cNumber)) {
            return "Diners Club";
        }
        else if (CreditCardValidator.MASTERCARD_VALIDATOR.isValid(cNumber)) {
            return "Master Card";
        }
        else if (CreditCardValidator.DISCOVER_VALIDATOR.isValid(cNumber)) {
            return "Discover";
        }
        else if (CreditCardValidator.VISA_VALIDATOR.isValid(cNumber)) {
            return "Visa";
        }
        return "Unknown";
    }

    private void setTestCardDataUi(View view) {
    }

    /**
     * Both methods do nothing by default, so a caller overrides only the ones it needs;
     * initBrainTree overrides both.
     */
    public static class BraintreeFn {
        public void onError(Exception e) {}
        public void onNonceCreated(String nonce) {}
    }
}
