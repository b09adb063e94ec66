/*
 * Dialog listing the user's saved cards, with rows to add a new credit, HSA or Spafinder card.
 * onCreateView builds the list from User.getUser().cards and hands a tapped card to the host
 * activity. Each add row opens another dialog fragment and closes this one.
 */
package com.drarolia.consumer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarolia.api.User;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.giftcard.SelectGiftDetailsActivity;

public class ChooseCreditCardDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.dialog_choose_credit_card, container, false);

        // The layout's sample card row is removed; real rows are inflated per card below.
        dialogView.removeView(dialogView.findViewById(R.id.row_credit_card));
        View addButton = dialogView.findViewById(R.id.row_add_card);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCreditCard();
            }
        });

        View addSpaFinderButton = dialogView.findViewById(R.id.row_add_spafinder_card);
        addSpaFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSpafinderCard();
            }
        });

        View addHSAButton = dialogView.findViewById(R.id.row_add_hsa_card);
        addHSAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addHsaCard();
            }
        });

        User user = User.getUser();

        // Each card is inserted at the add button's index and the index then increases, so cards
        // keep list order above the add row; e.g. with the add row at index 1, cards go to 1 and 2
        // and the add row moves to 3.
        int addCardPosition = dialogView.indexOfChild(addButton);
        for (final ZeelCreditCard card : user.cards) {
            View cardRow = inflater.inflate(R.layout.row_credit_card, dialogView, false);
            ((TextView)cardRow.findViewById(R.id.card_text)).setText(card.getTitle());
            cardRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCreditCard(card);
                }
            });

            dialogView.addView(cardRow, addCardPosition++);
        }

        return dialogView;
    }

    public ReviewActivity getReviewActivity() {
        // selectCreditCard calls this only after confirming the host is a ReviewActivity.
        return (ReviewActivity)getActivity();
    }

    private void selectCreditCard(ZeelCreditCard card) {
        // Only ReviewActivity and SelectGiftDetailsActivity receive the card; under any other host
        // the tap does nothing and the dialog stays open.
        if (getActivity() instanceof ReviewActivity) {
            getReviewActivity().setCreditCard(card);
            dismiss();
        }else if(getActivity() instanceof SelectGiftDetailsActivity){
            ((SelectGiftDetailsActivity) getActivity()).setCreditCard(card);
            dismiss();
        }
    }

    private void addCreditCard() {
        new AddCreditCardDialogFragment().show(getFragmentManager(), "addCreditCard");
        dismiss();
    }

    private void addHsaCard() {
        AddCreditCardDialogFragment fragment = new AddCreditCardDialogFragment();
        Bundle args = new Bundle();
        // The "hsa" argument is the only difference from addCreditCard; both show the new dialog
        // under the same tag.
        args.putBoolean("hsa", true);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "addCreditCard");
        dismiss();
    }

    private void addSpafinderCard() {
        new AddSpafinderGiftCardDialogFragment().show(getFragmentManager(), "addSpafinderCard");
        dismiss();
    }
}
