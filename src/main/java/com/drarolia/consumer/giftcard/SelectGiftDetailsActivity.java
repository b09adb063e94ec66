/*
 * Runs a multi-step gift card purchase by relaunching this same activity once per step, with the
 * step carried as a State extra in the intent. The public static fields hold the choices made on
 * earlier screens (product, names, emails, message, date, address), so each new instance reads
 * them back to build its summary rows and its order. The toolbar's next item reads the current
 * screen's input, validates it, stores it in those statics and starts the next step. The flow runs
 * gift type, then personal details, then date, then an address step only when the product needs
 * shipping, then review. The review screen builds the order's price rows, attaches a payment card
 * and books the order through the API.
 */
package com.drarolia.consumer.giftcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.api.ZeelGiftCardOrder;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.TosAcceptanceDialog;
import com.drarolia.consumer.data.NewZeelGift;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelGiftLocation;
import com.drarolia.consumer.data.ZeelGiftPricing;
import com.drarolia.consumer.util.Cardutils;
import com.drarolia.consumer.util.ColorErrorAnimation;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.joda.time.LocalDate;

public class SelectGiftDetailsActivity extends MainActivitySimple {

    /**
     * Shared across every instance of the flow; each step writes its own fields and later steps
     * read them, so values persist until a step overwrites or resets them.
     */
    public static LocalDate SELECTED_GIFT_DATE;
    public static String SELECTED_GIFT_TYPE_NAME;
    public static String FROM_NAME;
    public static String FROM_EMAIL;
    public static String TO_FIRST_NAME;
    public static String TO_LAST_NAME;
    public static String TO_EMAIL;
    public static NewZeelGifts giftsData;
    public static String MESSAGE;
    public static GiftType SELECTED_GIFT_TYPE;
    public static ZeelGiftPricing SELECTED_PRODUCT;
    /**
     * Intent extra key holding the State that picks which screen an instance shows.
     */
    private static final String STATE = "state";

    /**
     * Request codes that tell onActivityResult whether a card came back from the chooser or from
     * the add-card screen.
     */
    private final int CHOOSE_CARD_REQUEST_CODE = 10001;
    private final int ADD_CARD_REQUEST_CODE = 10002;

    /**
     * First day of each of the next 12 months, filled by setDateSelectorValues; a month picker
     * index maps directly to an entry here.
     */
    final List<LocalDate> months = Lists.newArrayList();
    /**
     * Products of the chosen gift type, set by setGiftChooserValues; the type screen's next action
     * reads the selected one by picker index.
     */
    List<ZeelGiftPricing> products = null;
    NumberPicker monthPicker;
    NumberPicker dayPicker;
    /**
     * True when the selected product needs a shipping address; decides whether the date step goes
     * to the address step or straight to review.
     */
    boolean addressRequired = false;

    private Button mChangedCreditCard;
    private TextView mCardName;
    private Button mOrderButton;
    private ProgressBar mPurchaseProgressBar;
    private ProgressBar mProgressBar;
    private View addCardRow;
    private ZeelGiftCardOrder mOrder;
    private ViewGroup mPricingRows;
    private View changeCardRow;
    /**
     * Set once the terms call returns on this instance, so a second pass through purchaseGiftCard
     * skips the terms dialog.
     */
    private boolean acceptedTerms = false;

    public static ZeelAddress SELECTED_GIFT_ADDRESS;

    /**
     * Chooses which pricing group setGiftChooserValues reads from giftsData, taken from the
     * "giftType" intent extra.
     */
    public static enum GiftType {
        CUSTOM_AMOUNT,
        SINGLE, COUPLES, PACKAGES, MEMBERSHIP
    }

    /**
     * Declaration order is the order of the flow; showAfterState compares ordinals, so reordering
     * the constants changes which summary rows each screen shows.
     */
    public static enum State {
        SELECTING_GIFT_TYPE, SELECTING_GIFT_PERSONAL_DETAILS, SELECTING_GIFT_DATE, SELECTING_GIFT_ADDRESS, REVIEW_SCREEN,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gift_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_gift_card);
        // Read before initView runs, so it reflects the product chosen on the type screen; on the
        // type screen itself initView later clears SELECTED_PRODUCT.
        if (SELECTED_PRODUCT != null) {
            addressRequired = SELECTED_PRODUCT.base.shipping_address_needed == 1;
        }
        toolbar.getMenu().findItem(R.id.action_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each branch captures the current screen's input into the statics and, when it
                // validates, opens a new instance for the next State; this instance stays on the
                // back stack.
                if (getState() == State.SELECTING_GIFT_TYPE) {
                    SELECTED_PRODUCT = products.get(((NumberPicker) findViewById(R.id.numberPicker)).getValue());
                    Intent intent = new Intent(SelectGiftDetailsActivity.this, SelectGiftDetailsActivity.class);
                    intent.putExtra(STATE, State.SELECTING_GIFT_PERSONAL_DETAILS);
                    startActivity(intent);
                } else if (getState() == State.SELECTING_GIFT_DATE) {
                    // In months other than the current one, day picker index i is day i+1.
                    SELECTED_GIFT_DATE = months.get(monthPicker.getValue()).withDayOfMonth(dayPicker.getValue()+1);
                    // The current month's day list starts at today, so index i means today plus i
                    // days; for example, on the 20th, index 3 is labelled 23 and becomes now+3.
                    // Only index 0 of the 12 months shares the current month of the year.
                    if (SELECTED_GIFT_DATE.getMonthOfYear() == LocalDate.now().getMonthOfYear()) {
                        SELECTED_GIFT_DATE = LocalDate.now().plusDays(dayPicker.getValue());
                    }

                    if (addressRequired) {
                        Intent intent = new Intent(SelectGiftDetailsActivity.this, SelectGiftDetailsActivity.class);
                        intent.putExtra(STATE, State.SELECTING_GIFT_ADDRESS);
                        startActivity(intent);
                    } else {
                        // With no address step, the order is built here and passed to the review
                        // screen as a serializable extra.
                        ZeelGiftCardOrder giftCardOrder = new ZeelGiftCardOrder();
                        giftCardOrder.toFname = TO_FIRST_NAME;
                        giftCardOrder.toLname = TO_LAST_NAME;
                        giftCardOrder.toEmail = TO_EMAIL;
                        giftCardOrder.fromName = FROM_NAME;
                        giftCardOrder.message = MESSAGE;
                        giftCardOrder.deliveryDate = SELECTED_GIFT_DATE;
                        giftCardOrder.dispatchMode = ZeelGiftCardOrder.DispatchMode.SELECT_DATE;
                        giftCardOrder.product = SELECTED_PRODUCT;

                        Intent intent = new Intent(SelectGiftDetailsActivity.this, SelectGiftDetailsActivity.class);
                        intent.putExtra("order", giftCardOrder);
                        intent.putExtra(STATE, State.REVIEW_SCREEN);
                        startActivity(intent);
                    }
                } else if (getState() == State.SELECTING_GIFT_ADDRESS) {
                    ZeelGiftCardOrder giftCardOrder = new ZeelGiftCardOrder();
                    giftCardOrder.toFname = TO_FIRST_NAME;
                    giftCardOrder.toLname = TO_LAST_NAME;
                    giftCardOrder.toEmail = TO_EMAIL;
                    giftCardOrder.fromName = FROM_NAME;
                    giftCardOrder.message = MESSAGE;
                    giftCardOrder.deliveryDate = SELECTED_GIFT_DATE;
                    giftCardOrder.dispatchMode = ZeelGiftCardOrder.DispatchMode.SELECT_DATE;
                    giftCardOrder.product = SELECTED_PRODUCT;
                    giftCardOrder.address = new ZeelAddress();
                    giftCardOrder.address.address1 = ((TextView) findViewById(R.id.address)).getText().toString();
                    giftCardOrder.address.address2 = ((TextView) findViewById(R.id.apt)).getText().toString();
                    giftCardOrder.address.zip = ((TextView) findViewById(R.id.zip)).getText().toString();
                    // Only street, apartment and zip are collected; city and state are sent as
                    // empty strings.
                    giftCardOrder.address.city = "";
                    giftCardOrder.address.state = "";

                    // Assigned before validation, so the static holds whatever was typed even when
                    // validateAddress fails.
                    SELECTED_GIFT_ADDRESS = giftCardOrder.address;

                    if (validateAddress()) {
                        Intent intent = new Intent(SelectGiftDetailsActivity.this, SelectGiftDetailsActivity.class);
                        intent.putExtra("order", giftCardOrder);
                        intent.putExtra(STATE, State.REVIEW_SCREEN);
                        startActivity(intent);
                    }
                } else if (getState() == State.SELECTING_GIFT_PERSONAL_DETAILS) {
                    // Stored before validation so the typed values survive in the statics
                    // whichever way the check goes.
                    FROM_NAME = ((TextView) findViewById(R.id.fromName)).getText().toString();
                    FROM_EMAIL = ((TextView) findViewById(R.id.fromEmail)).getText().toString();
                    TO_FIRST_NAME = ((TextView) findViewById(R.id.toFirstName)).getText().toString();
                    TO_LAST_NAME = ((TextView) findViewById(R.id.toLastName)).getText().toString();
                    TO_EMAIL = ((TextView) findViewById(R.id.toEmail)).getText().toString();
                    MESSAGE = ((TextView) findViewById(R.id.giftMessage)).getText().toString();
                    if (validatePersonalDetails()) {
                        Intent intent = new Intent(SelectGiftDetailsActivity.this, SelectGiftDetailsActivity.class);
                        intent.putExtra(STATE, State.SELECTING_GIFT_DATE);
                        startActivity(intent);
                    }
                }

                // Returning false leaves the menu item unconsumed.
                return false;
            }});

        // The next item reads "Review" on the last step before review, which is the date step when
        // no address is needed and the address step otherwise.
        if (getState() == State.SELECTING_GIFT_DATE && !addressRequired) {
            toolbar.getMenu().findItem(R.id.action_next).setTitle("Review");
        }

        if (getState() == State.SELECTING_GIFT_ADDRESS) {
            toolbar.getMenu().findItem(R.id.action_next).setTitle("Review");
        }

        if (getState() == State.REVIEW_SCREEN) {
            toolbar.getMenu().findItem(R.id.action_next).setVisible(false);
            toolbar.setTitle("Review Your Order");
        }

        initView();
    }

    /**
     * Returns text before the first space, or the whole name when there is none; "Jane Doe" gives
     * "Jane".
     */
    String getFirstName(String name) {
        int spaceLoc = name.indexOf(" ");
        if (spaceLoc > -1) {
            return name.substring(0, spaceLoc);
        } else{
            return name;
        }
    }

    /**
     * Returns the rest of the name starting at the first space, so "Jane Doe" gives " Doe" with
     * its leading space; a name with no space comes back whole.
     */
    String getLastName(String name) {
        int spaceLoc = name.indexOf(" ");
        if (spaceLoc > -1) {
            return name.substring(spaceLoc, name.length());
        } else{
            return name;
        }
    }

    /**
     * Null when the launching intent carried no State extra.
     */
    State getState() {
        return (State) getIntent().getSerializableExtra(STATE);
    }

    /**
     * Appends a label and value summary row to the giftInfo container; the vertical variant below
     * uses a layout suited to multi-line values.
     */
    void addInfoRow(String label, String value) {
        ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.gift_details_row, null);
        ((TextView) row.findViewById(R.id.tvLabel)).setText(label);
        ((TextView) row.findViewById(R.id.tvValue)).setText(value);
        ((ViewGroup) findViewById(R.id.giftInfo)).addView(row);
    }

    void addInfoRowVertical(String label, String value) {
        ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.gift_details_row_vertical, null);
        ((TextView) row.findViewById(R.id.tvLabel)).setText(label);
        ((TextView) row.findViewById(R.id.tvValue)).setText(value);
        ((ViewGroup) findViewById(R.id.giftInfo)).addView(row);
    }

    private void initView() {

        // Clears the value this screen is about to choose, so a choice from an earlier pass
        // through the flow is not carried over.
        if (getState() == State.SELECTING_GIFT_TYPE) SELECTED_PRODUCT = null;
        if (getState() == State.SELECTING_GIFT_DATE) SELECTED_GIFT_DATE = null;

        // Summary rows are added before the step's own controls are set up.
        addSelectedGiftNameAndDate();

        State state = (State) getIntent().getSerializableExtra(STATE);
        if (state == State.SELECTING_GIFT_TYPE) {
            setGiftChooserValues();
        } else if (state == State.SELECTING_GIFT_DATE) {
            setDateSelectorValues();
            ZeelAnalytics.log("Screen Giftcard Send Date");
        } else if (state == State.SELECTING_GIFT_PERSONAL_DETAILS) {
            setPersonalDetailsSelector();
            ZeelAnalytics.log("Screen Giftcard Recipient");
        } else if (state == State.REVIEW_SCREEN) {
            setReviewScreen();
        } else if (state == State.SELECTING_GIFT_ADDRESS) {
            setAddressSelector();
        }
    }

    private void setAddressSelector() {
        findViewById(R.id.addressSelectorContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Builds the review screen from the order passed in the "order" extra, which the date or
     * address step creates.
     */
    private void setReviewScreen() {
        ZeelAnalytics.log("Screen Giftcard Pricing");

        findViewById(R.id.reviewDetailsContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_order).setVisibility(View.VISIBLE);

        mOrder = (ZeelGiftCardOrder) getIntent().getSerializableExtra("order");
        mPricingRows = (ViewGroup) findViewById(R.id.pricing_list);
        // Cleared first so the loop below is the only source of price rows.
        mPricingRows.removeAllViews();
        mOrderButton = findViewById(R.id.btn_order);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPurchaseProgressBar = (ProgressBar) findViewById(R.id.purchase_progress_bar);
        mChangedCreditCard = (Button) findViewById(R.id.change_credit_card);
        mCardName = (TextView) findViewById(R.id.card_name);

        changeCardRow = (View) findViewById(R.id.row_change_card);
        addCardRow = (View) findViewById(R.id.row_add_card);

        for (NewZeelPricing.NewPriceComponent priceComponent : mOrder.product.list) {
            View addItem = createPricingRow(priceComponent.label, priceComponent.prc);
            TextView textView2 = (TextView) addItem.findViewById(R.id.tvValue);
            TextView textView1 = (TextView) addItem.findViewById(R.id.tvLabel);
            // Highlighted components use the orange color; credit components get their formatted
            // value wrapped in parentheses.
            if (priceComponent.classes != null) {
                if (priceComponent.classes.highlight) {
                    textView1.setTextColor(getResources().getColor(R.color.zeel_orange));
                    textView2.setTextColor(getResources().getColor(R.color.zeel_orange));
                }
                if (priceComponent.classes.credit) {
                    textView2.setText("(" + textView2.getText() + ")");
                }
            }
            // A component's text replaces the formatted price, including any parentheses added for
            // a credit.
            if (priceComponent.text != null) {
                textView2.setText(priceComponent.text);
            }
        }

        // Must run after changeCardRow, addCardRow and mOrder are set, since it toggles those rows
        // and may write the card into the order.
        setDefaultCard();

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
    }

    /**
     * Gates run in order: terms acceptance, a payment card, then the account verification flow,
     * and only then the booking call.
     */
    private void purchaseGiftCard() {
        // The terms dialog is shown only to users with an email who have not accepted the current
        // terms, either on their account or earlier in this instance.
        if (User.getUser().hasEmailAddress()
                && !User.getUser().currentTermsAcepted
                && !this.acceptedTerms) {
            final TosAcceptanceDialog dialog = new TosAcceptanceDialog();
            dialog.clickHandler = new TosAcceptanceDialog.AcceptClickHandler() {
                @Override
                public void onClicked() {
                    final AlertDialog progress = (new AlertDialog.Builder(SelectGiftDetailsActivity.this))
                            .setTitle("Accepting...")
                            .setMessage("Please wait...").create();
                    progress.show();
                    // When the accept call responds, the dialog closes, acceptedTerms is set and
                    // this method runs again to continue past the terms gate.
                    Api.acceptTerms(new ApiHandler(SelectGiftDetailsActivity.this) {
                        @Override
                        public void response(Response response, String errorMessage) {
                            dialog.dismiss();
                            acceptedTerms = true;
                            purchaseGiftCard(); // recall, finish the flow
                        }

                        @Override
                        public void onFinished() {
                            progress.dismiss();
                        }
                    });
                }
            };
            dialog.show(getFragmentManager(), "");
            return;
        }

        // Without a card, the add-card row is flashed and nothing is booked.
        if (mOrder.creditCard == null) {
            highlightCreditCardRow();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("prompt", VerifyActivity.SignupPrompt.GIFT_PURCHASE);
        // When startFlow returns true, the verification flow has taken over and this purchase
        // attempt stops here.
        if (VerifyActivity.startFlow(this, getSupportFragmentManager(), bundle, VerificationStep.ACCOUNT1)) return;

        // The order button is hidden while booking so it cannot be pressed again; onFinished
        // restores it.
        mPurchaseProgressBar.setVisibility(View.VISIBLE);
        mOrderButton.setVisibility(View.GONE);
        mOrder.book(new ApiHandler(this) {
            @Override
            public void response(Response response, String errorMessage) {
                showDialogOnPurchaseSuccess();
            }

            @Override
            public void onFinished() {
                mPurchaseProgressBar.setVisibility(View.GONE);
                mOrderButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The dialog cannot be cancelled; its only button clears the task and opens MainActivity with
     * a "giftCard" extra, so the whole gift flow is dropped from the back stack.
     */
    private void showDialogOnPurchaseSuccess() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("Thanks! Your lucky recipient is all set to receive the gift of Massage On Demand.")
                .setTitle("Success!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(SelectGiftDetailsActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("giftCard", true);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * With a default card, shows the change-card row and puts the card on the order through
     * setCreditCard; without one, only the add-card row is shown.
     */
    public void setDefaultCard() {
        ZeelCreditCard defaultCard = User.getUser().getDefaultCard();
        if (defaultCard != null) {
            setCreditCard(defaultCard);
            changeCardRow.setVisibility(View.VISIBLE);
            addCardRow.setVisibility(View.GONE);
        } else {
            changeCardRow.setVisibility(View.GONE);
            addCardRow.setVisibility(View.VISIBLE);
        }
    }

    private void highlightCreditCardRow() {
        ColorErrorAnimation.highlight(addCardRow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the chooser and from the add-card screen are handled the same way, by
        // reading a "card" extra and applying it when present.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_CARD_REQUEST_CODE) {
                ZeelCreditCard creditCard = (ZeelCreditCard) data.getSerializableExtra("card");
                if (creditCard != null) {
                    setCreditCard(creditCard);
                }
            }
            if (requestCode == ADD_CARD_REQUEST_CODE) {
                ZeelCreditCard creditCard = (ZeelCreditCard) data.getSerializableExtra("card");
                if (creditCard != null) {
                    setCreditCard(creditCard);
                }
            }
        }
    }

    private void chooseCreditCard() {
        Intent intent = new Intent(this, ChooseCardActivity.class);
        startActivityForResult(intent, CHOOSE_CARD_REQUEST_CODE);
    }

    private void addCreditCard() {
        // The add-card launch goes through the Cardutils helper with the add request code, so its
        // result comes back to onActivityResult.
        Cardutils.Companion.handleOnAddNewCard(this, AddCardActivity.class, ADD_CARD_REQUEST_CODE);
    }

    private View createPricingRow(String label, double value) {
        return createPricingRow(label, value, 0);
    }

    private View createPricingRow(String label, double value, int colorId) {
        // Formats with two decimals and shows negatives in parentheses; 12.5 gives "$12.50" and -5
        // gives "($5.00)".
        return createPricingRow(label, (value >= 0) ? "$" + String.format("%.2f", value) : "($" + String.format("%.2f", -value) + ")", colorId);
    }

    private View createPricingRow(String label, String value) {
        return createPricingRow(label, value, 0);
    }

    private View createPricingRow(String label, String value, int colorId) {
        // Inflated against mPricingRows without attaching, so the row gets that container's layout
        // params, then it is added explicitly below.
        View view = getLayoutInflater().inflate(R.layout.row_pricing_item, mPricingRows, false);
        TextView textView1 = (TextView) view.findViewById(R.id.tvLabel);
        TextView textView2 = (TextView) view.findViewById(R.id.tvValue);
        textView1.setText(label);
        textView2.setText(value);
        // A colorId of 0 keeps the layout's default text colors.
        if (colorId != 0) {
            int c = getResources().getColor(colorId);
            textView1.setTextColor(c);
            textView2.setTextColor(c);
        }
        mPricingRows.addView(view);
        return view;
    }

    /**
     * Besides updating the card rows and name, this is the only place in this code that sets the
     * order's credit card, which purchaseGiftCard checks before booking.
     */
    public void setCreditCard(ZeelCreditCard creditCard) {
        if (creditCard != null) {
            changeCardRow.setVisibility(View.VISIBLE);
            addCardRow.setVisibility(View.GONE);
            mCardName.setText(creditCard.name);
            mOrder.creditCard = creditCard;
        }
    }

    /**
     * Lists day-of-month labels from the 1st, or from today when the month is the current one; for
     * example, on the 28th of a 30-day month it gives "28", "29", "30".
     */
    private List<String> getDaysInMonthStrs(LocalDate monthStart) {
        LocalDate day = monthStart.withDayOfMonth(1);
        List<String> days = Lists.newArrayList();

        if (monthStart.getMonthOfYear() == LocalDate.now().getMonthOfYear()) {
            day = LocalDate.now();
        }

        while (day.getMonthOfYear() == monthStart.getMonthOfYear()) {
            days.add(day.getDayOfMonth() + "");
            day = day.plusDays(1);
        }

        return days;
    }

    private void setDateSelectorValues() {

        // Builds 12 month entries starting at the current month and labels each with its month
        // name, adding the year only for months in a later year.
        findViewById(R.id.dateSelectorContainer).setVisibility(View.VISIBLE);

        monthPicker = findViewById(R.id.monthPicker);
        dayPicker = findViewById(R.id.dayPicker);

        LocalDate now = LocalDate.now();

        LocalDate start = now.withDayOfMonth(1);
        List<String> monthNames = Lists.newArrayList();
        // Appends to the field list, so this relies on running once per instance.
        for (int i=0; i<12; i++) {
            months.add(start.plusMonths(i));
        }

        for (int i=0; i<12; i++) {
            monthNames.add(months.get(i).toString("MMMM") + (months.get(i).getYear() > now.getYear() ? " " + months.get(i).getYear() : ""));
        }

        setPickerValues(monthPicker, monthNames);

        // The day picker starts on the current month, matching month picker index 0.
        setPickerValues(dayPicker, getDaysInMonthStrs(months.get(0)));

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                // i2 is the newly selected month index; the day list is rebuilt so its indices
                // match the rule used by the next action.
                setPickerValues(dayPicker, getDaysInMonthStrs(months.get(i2)));
            }
        });
    }

    private void setPersonalDetailsSelector() {
        findViewById(R.id.personalDetailsSelectorContainer).setVisibility(View.VISIBLE);
        // Sender fields are prefilled from the signed-in user and focus goes to the recipient's
        // first name.
        addUsernameAndEmailForUser();
        findViewById(R.id.toFirstName).requestFocus();
    }

    /**
     * Fills every personal-details field with fixed sample values.
     */
    void addTestPersonalData() {
        ((TextView) findViewById(R.id.fromEmail)).setText("from@email.com");
        ((TextView) findViewById(R.id.toEmail)).setText("to@email.com");
        ((TextView) findViewById(R.id.fromName)).setText("Jane Test");
        ((TextView) findViewById(R.id.toFirstName)).setText("Joe");
        ((TextView) findViewById(R.id.toLastName)).setText("Test");
        ((TextView) findViewById(R.id.giftMessage)).setText("A gift for you...");
    }

    private void addUsernameAndEmailForUser() {
        User user = User.getUser();
        // Prefill happens only for an authenticated user, and each field only when its source
        // value is non-null.
        if (user != null && user.isAuthenticated()) {
            if (user.email != null) {
                ((TextView) findViewById(R.id.fromEmail)).setText(user.email);
            }
            if (user.getFullName() != null) {
                ((TextView) findViewById(R.id.fromName)).setText(user.getFullName());
            }
        }
    }

    /**
     * Displayed values are cleared before the range changes, so the old label array is not used
     * with a range it doesn't fit; the new labels are set after min and max.
     */
    private void setPickerValues(NumberPicker picker, List<String> labels) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.size()-1);
        picker.setWrapSelectorWheel(false);
        picker.setDisplayedValues(labels.toArray(new String[labels.size()]));
    }

    private void setGiftSelectorLabel(String label) {
        findViewById(R.id.giftSelectorLabel).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.giftSelectorLabel)).setText(label);
    }

    void addSelectedGiftNameAndDate() {
        // Each summary row appears only on screens after the step that produced it; for example,
        // the DATE row shows on the address and review screens but not on the date screen.
        if (showAfterState(State.SELECTING_GIFT_PERSONAL_DETAILS)) {
            if (TO_FIRST_NAME != null) addInfoRow("TO", TO_FIRST_NAME + " " + TO_LAST_NAME);
            if (FROM_NAME != null) addInfoRow("FROM", FROM_NAME);
        }

        // Shown on every screen whenever SELECTED_GIFT_TYPE_NAME has been set.
        if (SELECTED_GIFT_TYPE_NAME != null) addInfoRow("GIFT", SELECTED_GIFT_TYPE_NAME);

        if (SELECTED_PRODUCT != null && showAfterState(State.SELECTING_GIFT_TYPE)) {
            if (SELECTED_GIFT_TYPE == GiftType.MEMBERSHIP) {
                addInfoRowVertical("DESCRIPTION", SELECTED_PRODUCT.getDescription());
            } else {
                addInfoRowVertical("DESCRIPTION", SELECTED_PRODUCT.getDescription());
            }
        }

        if (SELECTED_GIFT_DATE != null && showAfterState(State.SELECTING_GIFT_DATE)) {
            addInfoRow("DATE", SELECTED_GIFT_DATE.toString("MMMM d, YYYY"));
        }

        if (SELECTED_GIFT_ADDRESS != null && showAfterState(State.SELECTING_GIFT_ADDRESS)) {
            addInfoRowVertical("LOCATION", SELECTED_GIFT_ADDRESS.getMultiLineAddressParagraph());
        }
    }

    /**
     * True only when the current screen comes strictly later than the given step in State order.
     */
    boolean showAfterState(State state) {
        return getState().ordinal() > state.ordinal();
    }

    /**
     * Marks an empty field with a "Required" error.
     */
    boolean validateTextField(int id) {
        if (((TextView) findViewById(id)).getText().length() == 0) {
            ((TextView) findViewById(id)).setError("Required");
            return false;
        }
        return true;
    }

    /**
     * Uses the Commons Validator email check; a malformed address gets the same "Required" error
     * as an empty one.
     */
    boolean validateEmailField(int id) {
        if (!EmailValidator.getInstance().isValid(((TextView) findViewById(id)).getText().toString())) {
            ((TextView) findViewById(id)).setError("Required");
            return false;
        }
        return true;
    }

    /**
     * Uses non-short-circuit & so every field is checked and each invalid one shows its error at
     * once, rather than stopping at the first failure.
     */
    boolean validatePersonalDetails() {
        return
                validateTextField(R.id.fromName) &
                validateTextField(R.id.toFirstName) &
                validateTextField(R.id.toLastName) &
                validateEmailField(R.id.fromEmail) &
                validateEmailField(R.id.toEmail);
    }

    /**
     * Only street and zip are required; the apartment field may be empty.
     */
    boolean validateAddress() {
        return
                validateTextField(R.id.address) &
                        validateTextField(R.id.zip);
    }

    private void setGiftChooserValues() {
        List<ZeelGiftLocation> locations = Lists.newArrayList();

        // The gift type comes from the "giftType" extra, and its pricing from the static
        // giftsData, which must be set before this screen opens.
        GiftType t = (GiftType) getIntent().getSerializableExtra("giftType");

        NewZeelGift pricing = null;

        if (t == GiftType.SINGLE) {
            pricing = giftsData.getSingleMassagePricing();
            // Single, couples and package types also set a selector label; custom amount and
            // membership show none.
            setGiftSelectorLabel("SINGLE MASSAGE DURATION");
        } else if (t == GiftType.COUPLES) {
            pricing = giftsData.getCoupleMassagePricing();
            setGiftSelectorLabel("COUPLES MASSAGE DURATION");
        }  else if (t == GiftType.PACKAGES) {
            pricing = giftsData.getPackagePricing();
            setGiftSelectorLabel("CHOOSE YOUR GIFT CARD PACKAGE");
        } else if (t == GiftType.CUSTOM_AMOUNT) {
            pricing = giftsData.getAmountPricing();
        } else if (t == GiftType.MEMBERSHIP) {
            pricing = giftsData.getZeelotPricing();
        }

        if (pricing != null) locations = pricing.locations;
        // Only the first location's products are offered.
        products = locations.get(0).products;

        final NumberPicker picker = (NumberPicker) findViewById(R.id.numberPicker);
        picker.setVisibility(View.VISIBLE);
        picker.setMinValue(0);
        picker.setMaxValue(products.size()-1);

        final String[] descriptions = new String[products.size()];

        // Each entry defaults to the text from getText; a product whose base has a non-empty name
        // shows "name - amount" instead.
        for (int i=0; i<products.size(); i++) {
            descriptions[i] = getText(products.get(i)).toString();
            if (products.get(i).base != null
                    && !Strings.isNullOrEmpty(products.get(i).base.name)) {
                descriptions[i] = products.get(i).base.name + " - " + products.get(i).base.getAmount();
            }
        }

        picker.setDisplayedValues(descriptions);
        picker.setValue(0);

        // The header is refreshed on each scroll and once at setup, so it always describes the
        // product at the picker's current value.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                setGiftChooserHeader(picker, products);
            }
        });

        setGiftChooserHeader(picker, products);
    }

    /**
     * Shortens the base description into a picker label; for example, "a 60 minute product in
     * town" is cut at " in ", loses its leading "a ", becomes "60 Minute Massage" and gets the
     * price on a second line. The price is base.text when set, otherwise sym followed by prc.
     */
    private String getText(ZeelGiftPricing pricing) {
        String prefix = pricing.base.description;
        String price = pricing.base.text != null  ? pricing.base.text : pricing.base.sym+pricing.base.prc;
        int idx = prefix.indexOf(" in ");
        if (idx != -1) {
            prefix = prefix.substring(0, idx);
        }
        if (prefix.indexOf("a ") == 0) {
            prefix = prefix.substring(2);
        }
        prefix = prefix.replace("product", "Massage");
        prefix = prefix.replace("minute", "Minute");
        prefix = prefix + "\n" + price;
        return prefix;
    }

    private void setGiftChooserHeader(NumberPicker picker, List<ZeelGiftPricing> products) {
        TextView selectorHeader = (TextView) findViewById(R.id.giftSelectorHeader);
        selectorHeader.setVisibility(View.VISIBLE);
        // Reads the product at the picker's current index, the same index the next action uses to
        // pick SELECTED_PRODUCT.
        selectorHeader.setText("Your recipient will receive " + products.get(picker.getValue()).getDescription());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
