/*
 * Writes fixed sample values into the five package-private fields of AddCreditCardDialogFragment;
 * onCreateView must have run first, since those fields are null before it.
 */
package com.drarolia.consumer;

import android.view.View;

// Fills the add-card form with test card data
class TestCardDataClickListener implements View.OnClickListener {

    final AddCreditCardDialogFragment fragment;

    TestCardDataClickListener(AddCreditCardDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mCardName.setText("Test");
        fragment.mCardNumber.setText("4242424242424242");
        // Already in the MM/YY form that validate expects.
        fragment.mExpiration.setText("12/18");
        fragment.mZip.setText("93003");
        fragment.mCvv.setText("123");
    }
}
