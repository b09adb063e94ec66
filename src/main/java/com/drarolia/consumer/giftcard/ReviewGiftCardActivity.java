/*
 * Shows the gift-card order passed in the intent as "order" for review, lists its price breakdown
 * and card, and books it. purchaseGiftCard is a chain of gates run in order: current terms
 * acceptance, then a chosen credit card, then an optional verification flow, then the booking
 * call. A gate that needs user action returns early, and the purchase is restarted from a
 * callback: after terms are accepted through the API, or from onActivityResult. setCreditCard both
 * shows the card name and stores the card on mOrder, which is the field the card gate checks.
 */
package com.drarolia.consumer.giftcard;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Strings;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.api.ZeelGiftCardOrder;
import com.drarolia.consumer.AddCreditCardDialogFragment;
import com.drarolia.consumer.ChooseCreditCardDialogFragment;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.TosAcceptanceDialog;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelGiftPricing;
import com.drarolia.consumer.util.ColorErrorAnimation;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.joda.time.LocalDate;

public class ReviewGiftCardActivity extends AppCompatActivity {

    private ProgressBar mProgressBar;
    private Button mOrderButton;
    private ViewGroup mPricingRows;
    private ZeelGiftCardOrder mOrder;
    private Button mChangedCreditCard;
    /**
     * Set once the terms API call succeeds, so the retried purchase can pass the terms gate on
     * this screen even if the user's currentTermsAcepted flag is still false.
     */
    private boolean acceptedTerms = false;
    private TextView mCardName;
    private ProgressBar mPurchaseProgressBar;
    private View changeCardRow;
    private View addCardRow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_gift_card);
        // The order must be present; a null extra would fail at mOrder.product below.
        mOrder = (ZeelGiftCardOrder) getIntent().getSerializableExtra("order");
        mPricingRows = (ViewGroup) findViewById(R.id.pricing_list);
        // Cleared so the list holds only the rows built in this method.
        mPricingRows.removeAllViews();
        mOrderButton = (Button) findViewById(R.id.get_ride);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPurchaseProgressBar = (ProgressBar) findViewById(R.id.purchase_progress_bar);
        mChangedCreditCard = (Button) findViewById(R.id.change_credit_card);
        mCardName = (TextView) findViewById(R.id.card_name);
        changeCardRow = findViewById(R.id.row_change_card);
        addCardRow = findViewById(R.id.row_add_card);
        TextView title = (TextView) findViewById(R.id.title);
        TextView to = (TextView) findViewById(R.id.to);
        TextView from = (TextView) findViewById(R.id.from);
        TextView reviewDeliveryDate = (TextView) findViewById(R.id.review_delivery_date);

        ZeelGiftPricing product = mOrder.product;
        title.setText(product.getFormattedDescription());
        to.setText("TO: "+mOrder.toFname+" "+mOrder.toLname);
        from.setText("FROM: "+mOrder.fromName);
        reviewDeliveryDate.setText(formatDeliveryDate(mOrder.deliveryDate));
        // Each price component adds one row. highlight turns both texts orange, credit wraps the
        // formatted price in parentheses (for example "$10.00" becomes "($10.00)"), and a non-null
        // text replaces the price entirely. Because text is applied last, it wins over the credit
        // wrapping.
        for (NewZeelPricing.NewPriceComponent component : product.list) {
            View row = createPricingRow(component.label, component.prc);
            TextView priceText = (TextView) row.findViewById(R.id.pricing_item_cost);
            TextView labelText = (TextView) row.findViewById(R.id.pricing_item_name);
            if (component.classes != null) {
                if (component.classes.highlight) {
                    labelText.setTextColor(getResources().getColor(R.color.zeel_orange));
                    priceText.setTextColor(getResources().getColor(R.color.zeel_orange));
                }
                if (component.classes.credit) {
                    priceText.setText("(" + priceText.getText() + ")");
                }
            }
            if (component.text != null) {
                priceText.setText(component.text);
            }


        }
        // Runs after the rows are built; with no default card, mOrder.creditCard stays unset and
        // the add-card row is shown instead.
        setDefaultCard();

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String titleText = "Everything look good?";
        toolbar.setTitle(titleText);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mChangedCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCreditCard();
            }
        });

        mOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZeelAnalytics.log("Slide To Buy Gift Card");
                purchaseGiftCard();
            }
        });
        addCardRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCreditCard();
            }
        });
        ZeelAnalytics.log("Screen Giftcard Pricing");
    }

    /**
     * Compares with today's local date: a match gives "Deliver Now", and any other day gives
     * "Deliver " plus the full month name, the day without padding and a four-digit year. A null
     * date throws at equals.
     */
    private String formatDeliveryDate(LocalDate deliveryDate) {
        String deliverDateString;
        LocalDate nowDate = new LocalDate();

        if (deliveryDate.equals(nowDate)){
            deliverDateString = "Deliver Now";
        }
        else{
            deliverDateString = "Deliver "+deliveryDate.toString("MMMM d, yyyy");
        }

        return deliverDateString;
    }

    public void setDefaultCard() {
        ZeelCreditCard creditCard = User.getUser().getDefaultCard();
        if (creditCard != null) {
            setCreditCard(creditCard);
            changeCardRow.setVisibility(View.VISIBLE);
            addCardRow.setVisibility(View.GONE);
        } else {
            changeCardRow.setVisibility(View.GONE);
            addCardRow.setVisibility(View.VISIBLE);
        }
    }

    private void purchaseGiftCard() {
        // The terms dialog appears only for users with an email address who have not accepted the
        // current terms, either on their account or earlier on this screen.
        if (User.getUser().hasEmailAddress() && !User.getUser().currentTermsAcepted && !acceptedTerms){
            final TosAcceptanceDialog dialog = new TosAcceptanceDialog();
            dialog.clickHandler = new TosAcceptanceDialog.AcceptClickHandler() {
                @Override
                public void onClicked() {
                    final AlertDialog progressDialog = new AlertDialog.Builder(ReviewGiftCardActivity.this)
                            .setTitle("Accepting...")
                            .setMessage("Please wait...").create();
                    progressDialog.show();
                    // On success the terms dialog closes, the flag is set and purchaseGiftCard
                    // runs again so the remaining gates are checked. The progress dialog is closed
                    // in onFinished, whether the call succeeds or fails.
                    Api.acceptTerms(new ApiHandler(ReviewGiftCardActivity.this) {
                        @Override
                        public void response(Response response, String content) {

                            dialog.dismiss();
                            acceptedTerms = true;
                            purchaseGiftCard();
                        }

                        @Override
                        public void onFinished() {
                            progressDialog.dismiss();
                        }
                    });
                }
            };
            dialog.show(getFragmentManager(), "");
            // Nothing further happens until the accept callback calls this method again.
            return;
        }
        // Without a card, the add-card row is animated instead of booking.
        if (mOrder.creditCard == null) {
            highlightCreditCardRow();
            return;
        }
        Bundle extras = new Bundle();
        extras.putSerializable("prompt", VerifyActivity.SignupPrompt.GIFT_PURCHASE);
        // When startFlow returns true, a verification step has taken over and the purchase stops
        // here; onActivityResult can start it again.
        if (VerifyActivity.startFlow(this, getSupportFragmentManager(), extras, VerificationStep.ACCOUNT1)) {
            return;
        }
        // The button is swapped for a spinner so it can't be tapped again while booking;
        // onFinished swaps them back on success or failure.
        mPurchaseProgressBar.setVisibility(View.VISIBLE);
        mOrderButton.setVisibility(View.GONE);
        mOrder.book(new ApiHandler(this) {
            @Override
            public void response(Response response, String content) {
                showDialogOnPurchaseSuccess();
                ZeelAnalytics.log("Purchased Giftcard");
            }

            @Override
            public void onFinished() {
                mPurchaseProgressBar.setVisibility(View.GONE);
                mOrderButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showDialogOnPurchaseSuccess(){
        // Not cancelable, so only Ok leaves the dialog. The new-task and clear-task flags start
        // MainActivity with "giftCard" set to true in place of the current task stack.
        new AlertDialog.Builder(ReviewGiftCardActivity.this)
                .setMessage("Thanks! Your lucky recipient is all set to receive the gift of Massage On Demand.")
                .setTitle("Success!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        Intent intent = new Intent(ReviewGiftCardActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("giftCard", true);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase is retried only when the result is OK, the request code is 7 and the user
        // now has a non-empty email.
        if (resultCode == RESULT_OK && requestCode == 7 && !Strings.isNullOrEmpty(User.getUser().email)) {
            purchaseGiftCard();
        }
    }

    private void highlightCreditCardRow() {
        ColorErrorAnimation.highlight(addCardRow);
    }
    private void chooseCreditCard() {
        DialogFragment dialog = new ChooseCreditCardDialogFragment();
        dialog.show(getFragmentManager(), "chooseCreditCard");
    }

    private void addCreditCard() {
            DialogFragment dialog = new AddCreditCardDialogFragment();
            dialog.show(getFragmentManager(), "addCreditCard");
    }
    /**
     * Overloads go from a numeric price to a formatted label, and a colorId of 0 keeps the
     * layout's own colors.
     */
    private View createPricingRow(String label, double price) {
        return createPricingRow(label, price, 0);
    }

    private View createPricingRow(String label, double price, int colorId) {
        // Uses the default locale; for example, 12.5 gives "$12.50".
        String priceLabel = "$"+ String.format("%.2f", price);
        // !(price >= 0) is true for negatives and for NaN. So -5 gives "($5.00)", and a NaN price
        // (from a missing "prc") gives "($NaN)".
        if(!(price >= 0)){
            priceLabel ="($"+String.format("%.2f", -price)+")";
        }
        return createPricingRow(label, priceLabel, colorId);
    }

    private View createPricingRow(String label, String priceLabel){
        return createPricingRow(label, priceLabel, 0);
    }

    private View createPricingRow(String label, String priceLabel, int colorId) {
        // Inflated against mPricingRows for its layout params but not attached, then added
        // explicitly at the end, after any coloring.
        View pricingRow = getLayoutInflater().inflate(R.layout.row_pricing_item, mPricingRows, false);
        TextView labelText = (TextView) pricingRow.findViewById(R.id.pricing_item_name);
        TextView priceText = (TextView) pricingRow.findViewById(R.id.pricing_item_cost);
        labelText.setText(label);
        priceText.setText(priceLabel);
        if (colorId != 0) {
            int color = getResources().getColor(colorId);
            labelText.setTextColor(color);
            priceText.setTextColor(color);
        }
        mPricingRows.addView(pricingRow);
        return pricingRow;
    }
    /**
     * Updates only the label and the order's card, not which card row is visible; setDefaultCard
     * handles that switch.
     */
    public void setCreditCard(ZeelCreditCard creditCard) {
        mCardName.setText(creditCard.name);
        mOrder.creditCard = creditCard;
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wrapping the base context lets ViewPump intercept the view inflation done by this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
