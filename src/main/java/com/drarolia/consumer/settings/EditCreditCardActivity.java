/*
 * Lets the user rename or delete one saved card passed in the launching intent under "creditCard".
 * onCreate fills the form only on a fresh start, hides expiry, ZIP and CVV in Braintree mode, and
 * locks the form and both menu actions when the card's editable flag is 0. Save runs validate()
 * and then, by the same Braintree check, sends either a full update with name, split expiry, ZIP
 * and CVV, or a payment-profile update carrying only the name. Save and delete both show the
 * progress bar and disable Save while the request runs, and both close the screen on a successful
 * response.
 */
package com.drarolia.consumer.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Strings;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ZeelApplication;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.util.ExpirationDateTextWatcher;

/**
 * Screen for renaming or deleting a saved card; the full number is never shown again, only the
 * last four digits, and outside Braintree mode expiry and CVV must be entered again.
 */
public class EditCreditCardActivity extends MainActivitySimple implements Toolbar.OnMenuItemClickListener {
    /**
     * Gates the lock-down in onCreate for cards whose editable flag is 0; while it is true, such
     * cards get Save, Delete, name, expiry and ZIP disabled.
     */
    private static final boolean RESTRICT_EDITABLE_FIELDS = true;
    private ZeelCreditCard mCreditCard;
    private EditText mCardName;
    private EditText mCardNumber;
    private EditText mExpiration;
    private EditText mZip;
    private EditText mCvv;
    private ProgressBar mProgressBar;
    private MenuItem mSave;
    private MenuItem mDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_credit_card);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_edit_credit_card);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setTitle("Edit credit card");

        mCreditCard = (ZeelCreditCard) getIntent().getSerializableExtra("creditCard");
        mCardName = (EditText) findViewById(R.id.card_name);
        mCardNumber = (EditText) findViewById(R.id.card_number);
        mExpiration = (EditText) findViewById(R.id.expiration);
        mZip = (EditText) findViewById(R.id.zip);
        mCvv = (EditText) findViewById(R.id.cvv);
        mExpiration.addTextChangedListener(new ExpirationDateTextWatcher(mExpiration));

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSave = toolbar.getMenu().findItem(R.id.action_save);
        mDelete = toolbar.getMenu().findItem(R.id.action_delete);

        // Fields are filled only on first creation, so text the user typed survives a recreation
        // through the EditTexts' own saved state. The number shows nine asterisks plus the last
        // four digits, and expiry and CVV start empty so they must be typed again.
        if (savedInstanceState == null && mCreditCard != null) {
            mCardName.setText(mCreditCard.name);
            mCardNumber.setText("*********" + mCreditCard.last_four);
            mExpiration.setText("");
            mZip.setText(mCreditCard.zip);
            mCvv.setText("");
        }

        // These fields are hidden in Braintree mode only; the non-Braintree validate() requires a
        // ZIP, a 5-char expiry and a 3 or 4 digit CVV, so they stay visible there.
        if (ZeelApplication.useBraintree(this)) {
            mExpiration.setVisibility(View.GONE);
            mZip.setVisibility(View.GONE);
            mCvv.setVisibility(View.GONE);
        }

        // The card number and CVV fields are not disabled here, but with Save disabled nothing in
        // the form can be sent.
        if (RESTRICT_EDITABLE_FIELDS && mCreditCard.editable == 0) {
            mSave.setEnabled(false);
            mDelete.setEnabled(false);
            mCardName.setEnabled(false);
            mExpiration.setEnabled(false);
            mZip.setEnabled(false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the click as consumed; any other item id falls through with false.
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            saveCard();
            return true;
        }
        if (itemId == R.id.action_delete) {
            deleteCard();
            return true;
        }
        return false;
    }

    private void deleteCard() {
        // Save is disabled so a save cannot be started while the delete runs. onFinished
        // re-enables it and hides the bar, and a successful response closes the screen.
        mProgressBar.setVisibility(View.VISIBLE);
        mSave.setEnabled(false);

        Api.deleteCreditCard(mCreditCard, new ApiHandler(this) {
            @Override
            public void response(Response response, String message) {
                finish();
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.GONE);
                mSave.setEnabled(true);
            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }
        });
    }

    private void saveCard() {
        // On failure nothing is sent and the progress bar stays hidden; on the non-Braintree path
        // validate() has already set the field errors.
        if (!validate()) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mSave.setEnabled(false);
        if (!ZeelApplication.useBraintree(this)) {
            String name = mCardName.getText().toString();
            String expiration = mExpiration.getText().toString();
            // validate() has ensured the MM/YY shape with '/' at index 2, so "07/29" gives month
            // "07" and year "2029"; the century prefix is fixed at "20".
            String month = expiration.substring(0, 2);
            String year = "20" + expiration.substring(3);
            String zip = Strings.emptyToNull(mZip.getText().toString());
            String cvv = Strings.emptyToNull(mCvv.getText().toString());

            Api.updateCreditCard(mCreditCard.id, name, month, year, zip, cvv, new ApiHandler(this) {
                @Override
                public void response(Response response, String message) {
                    finish();
                }

                @Override
                public void onFinished() {
                    mProgressBar.setVisibility(View.GONE);
                    mSave.setEnabled(true);
                }
            });

        }
        // The Braintree flag is read again rather than using else, so exactly one branch runs only
        // while useBraintree gives the same answer both times. This path sends the new name plus
        // an empty string as the third argument.
        if(ZeelApplication.useBraintree(this)){
            Api.updatePaymentProfile( mCreditCard.id,mCardName.getText().toString(),"", new ApiHandler(this) {
                @Override
                public void response(Response response, String message) {
                    finish();
                }

                @Override
                public void onFinished() {
                    mProgressBar.setVisibility(View.GONE);
                    mSave.setEnabled(true);
                }
            });
        }

    }

    private boolean validate() {
        // In Braintree mode only a non-empty name is required, and a failure returns false without
        // setting any error. Otherwise every check runs with no early return, so each bad field
        // gets its own error; the card name is not checked on this path.
        boolean valid = true;
        if (ZeelApplication.useBraintree(this)) {
            if (!(mCardName.getText().toString().length() > 0)) {
                return false;
            }
        }else {
            if (mZip.length() == 0) {
                mZip.setError("Invalid ZIP");
                valid = false;
            }

            // length() is tested first, so charAt(2) is only read on five-character text: "12/30"
            // passes, while "1230" and "12-30" fail.
            if (mExpiration.length() != 5 || mExpiration.getText().charAt(2) != '/') {
                mExpiration.setError("Invalid expiration date");
                valid = false;
            }

            if (mCvv.length() != 3 && mCvv.length() != 4) {
                mCvv.setError("Invalid CVV");
                valid = false;
            }
        }
        return valid;
    }
}
