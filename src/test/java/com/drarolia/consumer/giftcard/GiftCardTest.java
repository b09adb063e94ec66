/*
 * Drives both gift card purchase flows against BackendServer. The newer flow goes from
 * SelectGiftTypeActivity through the state and county pickers to a type row. It then steps through
 * SelectGiftDetailsActivity screens with the toolbar's next action, and ends at a review where a
 * card is added and the order is placed. The older flow uses GiftCardActivity and
 * ReviewGiftCardActivity, with dialogs for cards. Robolectric only records started activities, so
 * the helpers start each recorded intent themselves and hand results back by hand. Static gift
 * data is cleared before the type screen starts, and card approval is switched on only around each
 * save.
 */
package com.drarolia.consumer.giftcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.R;

import androidx.appcompat.widget.Toolbar;

import com.braintreepayments.api.CardClient;
import com.drarolia.consumer.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Member;
import org.robolectric.android.controller.ActivityController;

/** Gift cards: the new flow (location, type, wizard, pay) and the old flow. */
public class GiftCardTest extends AppTestBase {

    /** Clicks the first view under root showing the text. */
    private static void click(View root, String text) {
        // Fails at once when no view under root shows the text, rather than clicking nothing.
        View v = withText(root, text);
        if (v == null) throw new AssertionError("no " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Picks New York, Manhattan from the type screen's location button. */
    private ActivityController<SelectGiftTypeActivity> typeScreenInManhattan() {
        // The gift data is static, so it is cleared to make the screen load it again for this
        // test.
        SelectGiftTypeActivity.giftsData = null;
        ActivityController<SelectGiftTypeActivity> type = start(SelectGiftTypeActivity.class, new Intent());
        type.get().findViewById(R.id.setLocation).performClick();
        Activity state = start(GiftCardSelectLocationStateActivity.class, shadowOf(type.get()).getNextStartedActivity()).get();
        // The states arrive from the server, so the test waits until New York is listed before
        // clicking it.
        waitFor(() -> withText(decor(state), "New York") != null);
        click(decor(state), "New York");
        Activity county = start(GiftCardSelectLocationCountyActivity.class, shadowOf(state).getNextStartedActivity()).get();
        click(decor(county), "Manhattan");
        // Pausing and resuming the type screen makes it show the county picked on the later
        // screens.
        type.pause().resume();
        return type;
    }

    /** The wizard's step for the gift type row clicked on the type screen. */
    private Activity firstStep(String label) {
        SelectGiftTypeActivity type = typeScreenInManhattan().get();
        click(decor(type), label);
        return start(SelectGiftDetailsActivity.class, shadowOf(type).getNextStartedActivity()).get();
    }

    /** Taps the toolbar's next action; the step it opens, or null when the screen stays. */
    private Activity next(Activity step) {
        ((Toolbar) step.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_next, 0);
        // A null intent means the step kept the user there, for example because a required field
        // was empty.
        Intent i = shadowOf(step).getNextStartedActivity();
        // Every wizard step is SelectGiftDetailsActivity; only the intent's extras tell the steps
        // apart.
        return i == null ? null : start(SelectGiftDetailsActivity.class, i).get();
    }

    private Activity fillPersonal(Activity personal) {
        type(personal, R.id.fromName, "Ann Lee");
        type(personal, R.id.fromEmail, "ann@example.com");
        type(personal, R.id.toFirstName, "Bo");
        type(personal, R.id.toLastName, "Ray");
        type(personal, R.id.giftMessage, "Enjoy!");
        type(personal, R.id.toEmail, "bo@example.com");
        // Returns the step that follows the personal details, or null if the details were
        // rejected.
        return next(personal);
    }

    /** Adds a card from the review's add-card row, approved by the Braintree stand-in for this call only. */
    private void addApprovedCard(Activity review) {
        review.findViewById(R.id.row_add_card).performClick();
        Intent addIntent = shadowOf(review).getNextStartedActivity();
        AddCardActivity add = start(AddCardActivity.class, addIntent).get();
        // Typing starts only after the client token request has reached the server.
        waitFor(() -> server.calls.contains("POST /api/v1/member/card/client_token"));
        type(add, R.id.cardNumber, "4111111111111111");
        type(add, R.id.cardExpiration, "12/30");
        type(add, R.id.cardCVV, "123");
        type(add, R.id.cardLabel, "My Visa");
        CardClient.setApproveForTests(true);
        // The finally block switches approval off even when the wait times out, so no later test
        // inherits it.
        try {
            add.findViewById(R.id.saveButton).performClick();
            waitFor(add::isFinishing);
        } finally {
            CardClient.setApproveForTests(false);
        }
        // Robolectric does not deliver results on its own, so the add screen's result intent is
        // handed to the review by hand.
        shadowOf(review).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    /** Rows are dimmed until a state and county are chosen; then a type opens the wizard. */
    @Test
    public void newFlowChoosesStateCountyThenType() {
        SelectGiftTypeActivity.giftsData = null;
        ActivityController<SelectGiftTypeActivity> type = start(SelectGiftTypeActivity.class, new Intent());
        View single = withText(decor(type.get()), "Single Massage");
        // With no location set, the type rows are drawn at half opacity and a click on one starts
        // nothing.
        assertEquals(0.5f, single.getAlpha(), 0.01);
        click(decor(type.get()), "Single Massage");
        assertEquals(null, shadowOf(type.get()).getNextStartedActivity());

        type.get().findViewById(R.id.setLocation).performClick();
        // The location button leads to the state picker.
        assertEquals(GiftCardSelectLocationStateActivity.class.getName(), shadowOf(type.get()).getNextStartedActivity().getComponent().getClassName());
        type = typeScreenInManhattan();
        assertEquals("Manhattan", ((TextView) type.get().findViewById(R.id.setLocation)).getText().toString());
        // With a county chosen, the rows are fully opaque.
        assertEquals(1f, withText(decor(type.get()), "Massage Membership").getAlpha(), 0.01);
        click(decor(type.get()), "Couples Massage");
        Intent next = shadowOf(type.get()).getNextStartedActivity();
        // The Couples row passes COUPLES as the giftType extra, and the details step then shows
        // $198.
        assertEquals(SelectGiftDetailsActivity.GiftType.COUPLES, next.getSerializableExtra("giftType"));
        Activity details = start(SelectGiftDetailsActivity.class, next).get();
        assertTrue(texts(details).toString(), String.join("|", texts(details)).contains("$198"));
    }

    /** Product, sender and recipient, date, shipping address, review; empty required fields keep the step. */
    @Test
    public void wizardStepsCatchEmptyFieldsAndReachReview() {
        signIn("Ann", "ann@example.com", "secret1");
        Activity product = firstStep("Packages");
        assertTrue(texts(product).contains("CHOOSE YOUR GIFT CARD PACKAGE"));
        Activity personal = next(product);
        // Moving on from the product step stores the chosen package, id 601, in a static field.
        assertEquals(601, SelectGiftDetailsActivity.SELECTED_PRODUCT.id);
        // The sender email is filled in from the signed-in member.
        assertEquals("ann@example.com", ((TextView) personal.findViewById(R.id.fromEmail)).getText().toString());
        // Next on the empty personal step opens nothing and marks the recipient's first name
        // Required.
        assertEquals(null, next(personal));
        assertEquals("Required", ((TextView) personal.findViewById(R.id.toFirstName)).getError().toString());
        Activity date = fillPersonal(personal);
        assertTrue(texts(date).containsAll(java.util.List.of("TO", "Bo Ray", "FROM", "Ann Lee")));
        Activity address = next(date);
        // After the date step comes the shipping address step, known by its state extra.
        assertEquals(SelectGiftDetailsActivity.State.SELECTING_GIFT_ADDRESS, address.getIntent().getSerializableExtra("state"));
        // The address step also holds back until an address and a zip are typed.
        assertEquals(null, next(address));
        type(address, R.id.address, "1 Main St");
        type(address, R.id.zip, "10001");
        Activity review = next(address);
        // The review shows the package total, $279.00.
        assertTrue(texts(review).toString(), texts(review).containsAll(java.util.List.of("Review Your Order", "$279.00", "Total")));
    }

    /** Add a card (approved by the Braintree stand-in), accept the terms, purchase, back home. */
    @Test
    public void payWithAnAddedCardAcceptTermsAndReturnHome() {
        signIn("Ann", "ann@example.com", "secret1");
        Member m = server.members.values().iterator().next();
        // Terms acceptance is cleared both on the server and in the app's user, so the order must
        // first show the terms dialog.
        m.current_terms_accepted = 0;
        user().currentTermsAcepted = false;
        // For Single Massage the step after the date is already the review, with no address step.
        Activity review = next(fillPersonal(next(firstStep("Single Massage"))));
        addApprovedCard(review);

        assertEquals("My Visa", ((TextView) review.findViewById(R.id.card_name)).getText().toString());
        review.findViewById(R.id.btn_order).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.buttonAccept).performClick();
        // Accepting the terms places the order, and an AlertDialog reports the purchase.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(1, m.current_terms_accepted);
        // The server has recorded acceptance and a gift card for the recipient's email.
        assertEquals("bo@example.com", m.lists.get("gift_cards").get(0).get("to_email").getAsString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @org.junit.After
    public void fakeSpinners() {
        // Runs after every test, so the real spinner behaviour set in the old-flow test never
        // carries over.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Old flow: location, amount, recipient, delivery date from the picker, review, an added card, a Spafinder card redeemed, purchase. */
    @Test
    public void oldFlowLocationAmountDateToReview() {
        signIn("Ann", "ann@example.com", "secret1");
        // spinners select as on a device (Robolectric's default calls the listener even for a position the adapter lacks)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ActivityController<GiftCardActivity> gift = start(GiftCardActivity.class, new Intent());
        GiftCardActivity g = gift.get();
        g.findViewById(R.id.gift_location).performClick();
        Activity loc = start(GiftCardSelectLocationActivity.class, shadowOf(g).getNextStartedActivity()).get();
        waitFor(() -> withText(decor(loc), "Manhattan") != null);
        click(decor(loc), "Manhattan");
        // Picking a county finishes the location screen; pause and resume then make the form show
        // it.
        assertTrue(loc.isFinishing());
        gift.pause().resume();
        assertEquals("Manhattan", ((TextView) g.findViewById(R.id.gift_location)).getText().toString());

        g.findViewById(R.id.delivery_date).performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Three days from today; the picker takes zero-based months, so one is subtracted from
        // Joda's month.
        org.joda.time.LocalDate day = new org.joda.time.LocalDate().plusDays(3);
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen day is shown with the weekday and month spelled out.
        assertEquals(day.toString("EEEE, MMMM d, yyyy"), ((TextView) g.findViewById(R.id.delivery_date)).getText().toString());

        g.findViewById(R.id.giftItButton).performClick();
        // A first submit with no recipient marks the first name Required and opens nothing.
        assertEquals("Required", ((TextView) g.findViewById(R.id.to_fname)).getError().toString());
        type(g, R.id.to_fname, "Bo");
        type(g, R.id.to_lname, "Ray");
        type(g, R.id.to_email, "bo@example.com");
        g.findViewById(R.id.giftItButton).performClick();
        Activity review = start(ReviewGiftCardActivity.class, shadowOf(g).getNextStartedActivity()).get();
        // The review of the old flow shows an amount containing 99.
        assertTrue(texts(review).toString(), String.join("|", texts(review)).contains("99"));

        review.findViewById(R.id.row_add_card).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        // The card form is filled only after the client token request has reached the server.
        waitFor(() -> server.calls.contains("POST /api/v1/member/card/client_token"));
        ((TextView) form.findViewById(R.id.card_name)).setText("Gift Visa");
        ((TextView) form.findViewById(R.id.card_number)).setText("4111111111111111");
        ((TextView) form.findViewById(R.id.expiration)).setText("12/30");
        ((TextView) form.findViewById(R.id.zip)).setText("10001");
        ((TextView) form.findViewById(R.id.cvv)).setText("123");
        CardClient.setApproveForTests(true);
        try {
            form.findViewById(R.id.confirm).performClick();
            // Success shows up as the new card's name on the review screen.
            waitFor(() -> "Gift Visa".equals(((TextView) review.findViewById(R.id.card_name)).getText().toString()));
        } finally {
            CardClient.setApproveForTests(false);
        }
        Member m = server.members.values().iterator().next();
        review.findViewById(R.id.change_credit_card).performClick();
        idle();
        // The change-card dialog offers a row that opens the gift card redeem form.
        ShadowDialog.getLatestDialog().findViewById(R.id.row_add_spafinder_card).performClick();
        idle();
        Dialog spafinder = ShadowDialog.getLatestDialog();
        ((TextView) spafinder.findViewById(R.id.card_number)).setText("SF100200300");
        ((TextView) spafinder.findViewById(R.id.card_pin)).setText("4321");
        spafinder.findViewById(R.id.confirm).performClick();
        // Redeeming the card raises the member's credit on the server to 75.
        waitFor(() -> m.credit == 75);
        // The redeem dialog is dismissed before the purchase button on the review is clicked.
        spafinder.dismiss();
        idle();
        review.findViewById(R.id.get_ride).performClick();
        // Waits for a platform AlertDialog that is showing, the purchase confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("101", m.lists.get("gift_cards").get(0).get("id").getAsString());
        // The delivery date reaches the server as MM/dd/yyyy.
        assertEquals(day.toString("MM/dd/yyyy"), m.lists.get("gift_cards").get(0).get("dispatch_date").getAsString());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    /** The account gate: signed out (a temporary user, as the app makes one), the purchase asks to sign up first. */
    @Test
    public void signedOutPurchaseAsksToSignUpFirst() {
        // No one signs in here; the cards call is made and waited on first, so the app has a user
        // before the flow starts.
        boolean[] done = {false};
        com.drarolia.api.Api.refreshUserCards(new com.drarolia.api.ApiHandler(app) {
            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        Activity review = next(fillPersonal(next(firstStep("Single Massage"))));
        addApprovedCard(review);
        review.findViewById(R.id.btn_order).performClick();
        idle();
        // The order button shows the fragment tagged "signup" instead of placing the order.
        assertTrue(((androidx.fragment.app.FragmentActivity) review).getSupportFragmentManager().findFragmentByTag("signup") != null);
        // No gift card creation call reaches the server while signed out.
        assertFalse(server.calls.contains("POST /api/v1/discountcode/create/gift_card"));
    }
}
