/*
 * Drives the membership screens under Robolectric against the `server` inherited from AppTestBase,
 * checking both the views and what the server recorded: its `calls`, each member's `lists` and
 * `plan`. Each test resets the static ProcessTracker flow state first. It then walks from screen
 * to screen by clicking views, taking the started intent from the previous activity's shadow and
 * building the next activity with `start`. The helpers build on each other: `plans()` opens plan
 * selection, `summary()` continues through the address list to the summary, and
 * `acceptAndPurchase()` runs the agreement round trip and the purchase. Card approval is switched
 * with `CardClient.setApproveForTests`.
 */
package com.drarolia.consumer.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.braintreepayments.api.CardClient;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Member;

import com.drarolia.api.Api;
import com.drarolia.api.User;
import com.drarolia.consumer.data.ZeelCreditCard;
import org.robolectric.android.controller.ActivityController;

/** Membership: plans for a zip, joining (addresses, card, agreement, purchase), upgrade, cards, gift cards, the drawer. */
public class MembershipTest extends AppTestBase {

    /**
     * ProcessTracker keeps its values on its Companion, so they survive from one test to the next.
     * Every flag the flows read is reset here. Without this, a leftover `RESELECTING_PAYMENT`
     * state or an upgrade flag from one test would steer the screens of the next.
     */
    @Before
    public void freshFlow() {
        ProcessTracker.Companion.setCurrentState(State.SELECTING_PLAN);
        ProcessTracker.Companion.setSelectedAddress(null);
        ProcessTracker.Companion.setSelectedShippingAddress(null);
        ProcessTracker.Companion.setSelectedCard(null);
        ProcessTracker.Companion.setAskForShippingAddress(false);
        ProcessTracker.Companion.setMemberPlusSelected(false);
        ProcessTracker.Companion.setUpgradingFromMonthToMonth(false);
    }

    /** Starts the screen of that class that the app asked for last. */
    private <T extends Activity> T followAmong(Activity from, Class<T> cls) {
        // Takes started intents off the shadow's queue one by one and throws away any with no
        // component or another class. Those discarded intents are gone for later calls. If the
        // queue runs out before a match, the assertion fails and names the class.
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertTrue(cls.getSimpleName() + " not started", next != null);
        } while (next.getComponent() == null || !cls.getName().equals(next.getComponent().getClassName()));
        // `start` builds the activity with the matched intent, so its extras reach the new screen.
        return start(cls, next).get();
    }

    /** waitFor, telling on a time-out the calls made and the dialog shown. */
    private void await(java.util.function.BooleanSupplier condition) {
        // Swaps the plain time-out failure for one listing every server call so far and the
        // message of the dialog, if one is showing, since a stalled flow usually stopped on an
        // error dialog or a missing request.
        try {
            waitFor(condition);
        } catch (AssertionError e) {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            String shown = message != null ? message.getText().toString() : "no dialog";
            throw new AssertionError("timed out; calls " + server.calls + "; " + shown);
        }
    }

    /**
     * Casts the view to TextView, so an id that is missing or is not a text view fails here with
     * an exception rather than an assertion.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Member member() {
        // Picks the first server member with an email; `get()` throws when none exists, for
        // example before any account has been created.
        return server.members.values().stream().filter(m -> m.email != null).findFirst().get();
    }

    private MembershipPlanSelectionActivity plans() {
        // The plan cards are filled in asynchronously, so the screen counts as ready only once
        // card1's title reads "Member Plus".
        MembershipPlanSelectionActivity plans = start(MembershipPlanSelectionActivity.class, new Intent(app, MembershipPlanSelectionActivity.class)).get();
        await(() -> text(plans.card1, R.id.title).equals("Member Plus"));
        return plans;
    }

    /** The Braintree client the last card screen made from its client token, or null. */
    private static Object btClient() {
        try {
            // Any RuntimeException, such as the one from reading an unset property, becomes null,
            // so callers can compare the value before and after a screen starts.
            return BraintreeHandler.Companion.getBraintreeClient();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Starts a card screen and waits for its Braintree client. */
    private <T extends Activity> T startCardScreen(Class<T> cls, Intent intent) {
        // The check is by reference: the screen is ready once the handler holds a different client
        // object than before. If a screen reused the previous client, the wait would time out.
        Object before = btClient();
        T screen = start(cls, intent).get();
        await(() -> btClient() != before);
        return screen;
    }

    /** A card saved from the app's own card form: declined unless approved. */
    private void addCard(String number, String expiry) {
        // Uses the card screen's own form, so whether the card is saved depends on
        // `CardClient.setApproveForTests`.
        AddCardActivity add = startCardScreen(AddCardActivity.class, new Intent(app, AddCardActivity.class));
        type(add, R.id.cardNumber, number);
        type(add, R.id.cardExpiration, expiry);
        type(add, R.id.cardCVV, "123");
        add.findViewById(R.id.saveButton).performClick();
        // A declined card leaves the form open with a dialog, so here a decline shows up as a
        // time-out whose message carries the dialog text.
        await(add::isFinishing);
    }

    @Test
    public void joinFromTheDrawerShowsPlansForTheZipOrMembershipUnavailable() throws Exception {
        signIn("Ann", "ann@example.com", "secret1");
        MainActivity main = (MainActivity) launch().get();
        ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.action_zeelot, 0);
        MembershipPlanSelectionActivity plans = followAmong(main, MembershipPlanSelectionActivity.class);
        await(() -> text(plans.card2, R.id.title).equals("Member"));
        assertEquals("10001", text(plans, R.id.zipTextView));
        assertEquals("$129 / month", text(plans.card1, R.id.tab_title));

        // Changing the zip goes through EditYourLocationActivity, which plans starts for a result.
        plans.findViewById(R.id.editButton).performClick();
        EditYourLocationActivity edit = followAmong(plans, EditYourLocationActivity.class);
        assertEquals("10001", text(edit, R.id.zip));
        type(edit, R.id.zip, "90210");
        // Empties the queue of intents plans has started, so the search after the edit only sees
        // screens started in response to the new zip.
        while (shadowOf(plans).getNextStartedActivity() != null) { }
        edit.findViewById(R.id.ctaButton).performClick();
        // Robolectric does not deliver activity results by itself, so the edit screen's result
        // intent is fed back to plans by hand as a RESULT_OK for the request it started.
        shadowOf(plans).receiveResult(shadowOf(plans).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Plans handles the new zip asynchronously; waiting for its next started screen shows that
        // the lookup for 90210 has finished.
        await(() -> shadowOf(plans).peekNextStartedActivity() != null);
        MembershipUnavailableActivity payg = followAmong(plans, MembershipUnavailableActivity.class);
        assertTrue(texts(payg).toString(), texts(payg).get(0).contains("Pay As You Go is available"));
        payg.findViewById(R.id.bookNow).performClick();
        // Book Now on the unavailable screen leads straight into the booking flow.
        assertEquals(HowManyPeopleActivity.class.getName(), shadowOf(payg).getNextStartedActivity().getComponent().getClassName());

        // Drains plans' queue again before the second case, whose screen is read from a new
        // activity.
        while (shadowOf(plans).getNextStartedActivity() != null) { }
        // With this static zip set, a new plans screen looks up 99999 instead of the zip it would
        // otherwise show.
        MembershipPlanSelectionActivity.Companion.setZipFromUnavailableActivity("99999");
        start(MembershipPlanSelectionActivity.class, new Intent(app, MembershipPlanSelectionActivity.class));
        // `start`'s controller is not kept, so the new instance is read from the application's
        // static `currentPlanSelectionActivity`.
        MembershipPlanSelectionActivity again = (MembershipPlanSelectionActivity) com.drarolia.consumer.ZeelApplication.currentPlanSelectionActivity;
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // For 99999 the unavailable screen is opened without the pay-as-you-go extra, unlike the
        // 90210 case.
        assertFalse(shadowOf(again).getNextStartedActivity().hasExtra(MembershipUnavailableActivity.Companion.getPAYASYOUGO_AVAILABLE()));
    }

    @Test
    public void signedOutContinueAsksForAnAccountThenBillingAndASeparateMailingAddress() {
        MembershipPlanSelectionActivity plans = plans();
        // card2 is the "Member" plan; continuing while signed out leads to account creation first.
        plans.card2.performClick();
        plans.findViewById(R.id.continueButton).performClick();
        CreateAccountAcitivity account = followAmong(plans, CreateAccountAcitivity.class);
        createAccount(account, "Cruz");

        EditAddressActivity billing = followAmong(account, EditAddressActivity.class);
        // Can't Find Address opens a second EditAddressActivity for manual entry, which is why the
        // lookup repeats.
        billing.findViewById(R.id.cantFindAddress).performClick();
        billing = followAmong(billing, EditAddressActivity.class);
        typeAddress(billing, "1 Main St", "New York", "NY", "10001");
        ((CheckBox) billing.findViewById(R.id.mailingAddressCheckbox)).setChecked(false);
        // The mailing checkbox was unchecked on the line above, so saving the billing address goes
        // on to a separate mailing-address screen instead of the summary.
        billing.findViewById(R.id.ctaButton).performClick();
        await(billing::isFinishing);

        EditAddressActivity mailing = followAmong(billing, EditAddressActivity.class);
        // The mailing screen is told apart from the billing screen only by the
        // `IS_MAILING_ADDRESS` extra.
        assertTrue(mailing.getIntent().hasExtra(AddressListActivity.Companion.getIS_MAILING_ADDRESS()));
        mailing.findViewById(R.id.cantFindAddress).performClick();
        mailing = followAmong(mailing, EditAddressActivity.class);
        typeAddress(mailing, "9 Post Rd", "Beverly Hills", "CA", "90210");
        mailing.findViewById(R.id.ctaButton).performClick();
        await(mailing::isFinishing);

        MembershipSummaryActivity summary = followAmong(mailing, MembershipSummaryActivity.class);
        assertEquals("Member", text(summary, R.id.membershipTypeValue));
        // The tracker keeps the two addresses apart, and the server saved both under the new
        // member.
        assertEquals("1 Main St", ProcessTracker.Companion.getSelectedAddress().address1);
        assertEquals("9 Post Rd", ProcessTracker.Companion.getSelectedShippingAddress().address1);
        assertEquals(2, member().lists.get("addresses").size());
    }

    /** A member with one service address, signed in through the app's login call. */
    private Member signInWithAddress(String email) {
        // The address id 900 is the one `joinByApi` passes as the service address to
        // `purchaseMembership`.
        Member m = server.addMember("Ann", "Lee", email, "secret1");
        JsonObject a = new JsonObject();
        a.addProperty("id", 900);
        a.addProperty("address1", "1 Main St");
        a.addProperty("zip", "10001");
        m.lists.get("addresses").add(a);
        // Signs in through the login call, so the app's `User` reflects this member before any
        // screen opens.
        logIn(email, "secret1");
        return m;
    }

    /** Joins by the app's API calls, paying with a card the Braintree stand-in approved in this test. */
    private void joinByApi(Member m, String plan) {
        // `approvedNonce` comes from the base class; the profile is created with it so the
        // purchase has a card to charge.
        String nonce = approvedNonce();
        call(h -> Api2.createPaymentProfile("Visa 1111", nonce, h));
        // Reads the id of the member's first card, which assumes this call just created the only
        // card on the account.
        int cardId = m.lists.get("cards").get(0).get("id").getAsInt();
        // Pays with that card for address 900; the `-1` argument is passed as is.
        call(h -> Api2.purchaseMembership(cardId, 900, plan, -1, h));
        assertEquals(plan, m.plan);
    }

    private void call(java.util.function.Consumer<ApiHandler> request) {
        // The flag is a one-element array because an anonymous class may only capture effectively
        // final locals.
        boolean[] done = {false};
        // The handler just records that the request finished; `await` then polls that flag. If
        // `onFinished` never runs, the wait times out and reports the calls made.
        request.accept(new ApiHandler(app) {
            @Override
            protected boolean isSimpleRequest() {
                return true;
            }

            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }

    /** Plans → address list → summary for a signed-in member with one address. */
    private ActivityController<MembershipSummaryActivity> summary(boolean memberPlus) {
        MembershipPlanSelectionActivity plans = plans();
        // Waits for both the visible root layout and the status reply, so the plan is picked after
        // the app knows the membership status. The upgrade test relies on this, since the status
        // turns a Member pick into a Member Plus upgrade.
        await(() -> plans.findViewById(R.id.rootLayout).getVisibility() == View.VISIBLE && server.calls.contains("GET /api/v1/membership/status"));
        if (memberPlus) plans.card1.performClick(); else plans.card2.performClick();
        plans.findViewById(R.id.continueButton).performClick();
        AddressListActivity list = followAmong(plans, AddressListActivity.class);
        // The one row is the address added in `signInWithAddress`.
        await(() -> list.getAddressRows().size() == 1);
        list.findViewById(R.id.continueButton).performClick();
        // Continue must start the summary directly, so it is taken as the very next intent rather
        // than searched for.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MembershipSummaryActivity.class.getName(), next.getComponent().getClassName());
        // Returns the controller rather than the activity so callers can pause and resume the
        // summary to refresh it.
        return start(MembershipSummaryActivity.class, next);
    }

    /** Agreement, then Purchase; returns the screen the summary opened. */
    private Intent acceptAndPurchase(MembershipSummaryActivity summary) {
        // With a card selected, the first Continue fetches the contract and then opens the
        // agreement for a result.
        summary.findViewById(R.id.continueButton).performClick();
        // the agreement is the screen opened for a result once the contract arrives
        await(() -> {
            // Drops any other for-result intents queued ahead of the agreement, and keeps polling
            // until the agreement intent appears.
            org.robolectric.shadows.ShadowActivity.IntentForResult started;
            while ((started = shadowOf(summary).peekNextStartedActivityForResult()) != null
                    && !started.intent.getComponent().getClassName().equals(MembershipAgreementActivity.class.getName())) {
                shadowOf(summary).getNextStartedActivityForResult();
            }
            return started != null;
        });
        Intent agreementIntent = shadowOf(summary).getNextStartedActivityForResult().intent;
        MembershipAgreementActivity agreement = start(MembershipAgreementActivity.class, agreementIntent).get();
        assertTrue(agreement.getIntent().getStringExtra(MembershipAgreementActivity.Companion.getTERMS()).contains("Member Plus Agreement"));
        agreement.findViewById(R.id.acceptButton).performClick();
        // The accept result is delivered by hand with no data intent; only the result code reaches
        // the summary.
        shadowOf(summary).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), null);
        // The second Continue makes the purchase; when it succeeds the summary finishes and starts
        // the welcome screen returned below.
        summary.findViewById(R.id.continueButton).performClick();
        await(summary::isFinishing);
        return shadowOf(summary).getNextStartedActivity();
    }

    @Test
    public void summaryPurchaseNeedsAnApprovedCardAndTheAgreementThenWelcomesTheMember() throws Exception {
        Member m = signInWithAddress("ann@example.com");
        ActivityController<MembershipSummaryActivity> controller = summary(true);
        MembershipSummaryActivity summary = controller.get();
        assertEquals("Member Plus", text(summary, R.id.membershipTypeValue));
        // Pricing rows are added after the price request returns, so the charge label is only
        // checked once a row exists.
        await(() -> ((ViewGroup) summary.findViewById(R.id.pricingRowsContainer)).getChildCount() > 0);
        assertTrue(texts(summary).toString(), texts(summary).contains("Today's Charge"));

        // Without a saved card, Continue opens the add-card form itself as the next intent.
        summary.findViewById(R.id.continueButton).performClick();
        Intent cardForm = shadowOf(summary).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), cardForm.getComponent().getClassName());
        AddCardActivity add = startCardScreen(AddCardActivity.class, cardForm);
        type(add, R.id.cardNumber, "4111111111111111");
        type(add, R.id.cardExpiration, "07/30");
        type(add, R.id.cardCVV, "123");
        add.findViewById(R.id.saveButton).performClick();
        // Approval is still off, so saving shows an error dialog and the server stores no card.
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(m.lists.get("cards").isEmpty());

        CardClient.setApproveForTests(true);
        // The same form is submitted again after approval is switched on; this time the card is
        // saved and the form finishes.
        add.findViewById(R.id.saveButton).performClick();
        await(add::isFinishing);
        assertEquals("1111", m.lists.get("cards").get(0).get("last_four").getAsString());
        // Pausing and resuming makes the summary read the new card again, which turns its button
        // into Purchase & Subscribe.
        controller.pause().resume();
        assertEquals("Purchase & Subscribe", text(summary, R.id.continueButton));

        Intent welcome = acceptAndPurchase(summary);
        // Member Plus was chosen in `summary(true)`, and the server records it as
        // `has_table_zeelot`.
        assertEquals("has_table_zeelot", m.plan);
        WelcomeMemberActivity member = start(WelcomeMemberActivity.class, welcome).get();
        assertEquals("Welcome, Member Plus!", text(member, R.id.messageTitle));
        member.findViewById(R.id.ctaButton).performClick();
        assertEquals(HowManyPeopleActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
        // the dashboard shows the next monthly charge
        refreshUser();
        java.util.List<String> home = texts(launch().get());
        // The expected text is one month from today, formatted with the "MMM dd, YYY" pattern.
        assertTrue(home.toString(), home.contains("Next Deposit: " + org.joda.time.LocalDate.now().plusMonths(1).toString("MMM dd, YYY")));
    }

    @Test
    public void monthToMonthMemberUpgradesWithASavedCard() {
        Member m = signInWithAddress("ann@example.com");
        // The member already holds the month-to-month plan before the screens open.
        joinByApi(m, "month_to_month");
        // Card data is refreshed with a callback that does nothing; the wait on the next line
        // watches `User` itself until the saved card appears.
        Api.refreshData(new Api.Fn() {
            @Override
            public void onResponse(com.drarolia.api.Response response) {
            }
        }, ZeelCreditCard.class);
        await(() -> User.getUser().cards.size() == 1);
        ActivityController<MembershipSummaryActivity> controller = summary(false);
        // Picking Member while already month-to-month is treated as an upgrade to Member Plus.
        assertTrue(ProcessTracker.Companion.getUpgradingFromMonthToMonth());
        assertTrue(ProcessTracker.Companion.getMemberPlusSelected());

        controller.get().findViewById(R.id.continueButton).performClick();
        // With a saved card, Continue goes to the card list instead of the add-card form.
        CardListActivity cards = followAmong(controller.get(), CardListActivity.class);
        await(() -> cards.getCardRows().size() == 1);
        cards.findViewById(R.id.applyButton).performClick();
        // Pause and resume make the summary pick up the card just applied.
        controller.pause().resume();
        acceptAndPurchase(controller.get());
        assertEquals("has_table_zeelot", m.plan);
        // The upgrade takes the separate upgrade endpoint, and the plan still ends as
        // `has_table_zeelot`.
        assertTrue(server.calls.contains("GET /api/v1/membership/upgrade"));
    }

    @Test
    public void cardsAreListedSelectedEditedAndDeletedAfterConfirmation() {
        Member m = signInWithAddress("ann@example.com");
        CardClient.setApproveForTests(true);
        addCard("4111111111111111", "07/30");
        addCard("5555555555554444", "01/31");
        // In the `RESELECTING_PAYMENT` state, Apply moves the flow to
        // `SUMMARY_AFTER_PAYMENT_SELECTED`, as checked below.
        ProcessTracker.Companion.setCurrentState(State.RESELECTING_PAYMENT);
        CardListActivity list = start(CardListActivity.class, new Intent(app, CardListActivity.class)).get();
        await(() -> list.getCardRows().size() == 2);
        // Rows run newest first. Row 0 is the card ending 4444 added second, and row 1 is the
        // first card, expiring 07/30.
        assertEquals("Ending in 4444", text(list.getCardRows().get(0), R.id.line2));
        assertEquals("Exp 07/30", text(list.getCardRows().get(1), R.id.line3));

        list.getCardRows().get(1).performClick();
        list.findViewById(R.id.applyButton).performClick();
        // Selecting row 1 and applying makes the first card the tracker's selected card.
        assertEquals("1111", ProcessTracker.Companion.getSelectedCard().last_four);
        assertEquals(State.SUMMARY_AFTER_PAYMENT_SELECTED, ProcessTracker.Companion.getCurrentState());

        // Edits row 1, the first card, which is index 0 of the server's list.
        list.getCardRows().get(1).findViewById(R.id.editbtn).performClick();
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        AddCardActivity edit = startCardScreen(AddCardActivity.class, editIntent);
        type(edit, R.id.cardExpiration, "08/32");
        type(edit, R.id.cardCVV, "321");
        edit.findViewById(R.id.saveButton).performClick();
        await(edit::isFinishing);
        JsonObject edited = m.lists.get("cards").get(0);
        // Typing "08/32" is stored as month 8 and the four-digit year 2032.
        assertEquals(8, edited.get("expiration_month").getAsInt());
        assertEquals(2032, edited.get("expiration_year").getAsInt());

        // Delete only opens a confirmation dialog fragment; the card is removed after its delete
        // button is pressed.
        list.getCardRows().get(0).findViewById(R.id.deletebtn).performClick();
        idle();
        // The confirmation is taken to be the only fragment in the list's support manager.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) list).getSupportFragmentManager().getFragments().get(0);
        confirm.requireView().findViewById(R.id.delete).performClick();
        await(() -> m.lists.get("cards").size() == 1);
        // Both the server list and the screen drop to one card, the one ending 1111.
        await(() -> list.getCardRows().size() == 1);
        assertEquals("1111", m.lists.get("cards").get(0).get("last_four").getAsString());
    }

    @Test
    public void giftCardIssuerRoutesToPinOrPrepaidScreenAndSavesTheCard() {
        Member m = signInWithAddress("ann@example.com");
        EnterPromoCodeActivity code = start(EnterPromoCodeActivity.class, new Intent(app, EnterPromoCodeActivity.class)).get();
        // For this code the promo screen routes to the details screen that asks for a PIN, passing
        // the code along.
        type(code, R.id.code, "6006491234567890");
        code.findViewById(R.id.ctaButton).performClick();
        await(code::isFinishing);
        EnterPromoCodeDetails1Activity pin = followAmong(code, EnterPromoCodeDetails1Activity.class);
        assertEquals("6006491234567890", ((EditText) pin.findViewById(R.id.code)).getText().toString());
        type(pin, R.id.pin, "4321");
        pin.findViewById(R.id.ctaButton).performClick();
        await(pin::isFinishing);
        // After the PIN is accepted, a DialogContainerActivity is started and the card is saved
        // with the card type checked below.
        assertEquals(DialogContainerActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Spafinder", m.lists.get("cards").get(0).get("card_type").getAsString());

        code = start(EnterPromoCodeActivity.class, new Intent(app, EnterPromoCodeActivity.class)).get();
        // This code routes to the second details screen, which tokenizes a card and so is started
        // with `startCardScreen`.
        type(code, R.id.code, "4000123412341234");
        code.findViewById(R.id.ctaButton).performClick();
        await(code::isFinishing);
        Intent prepaidIntent = shadowOf(code).getNextStartedActivity();
        assertEquals(EnterPromoCodeDetails2Activity.class.getName(), prepaidIntent.getComponent().getClassName());
        EnterPromoCodeDetails2Activity prepaid = startCardScreen(EnterPromoCodeDetails2Activity.class, prepaidIntent);
        type(prepaid, R.id.pin, "123");
        type(prepaid, R.id.amount, "50");
        type(prepaid, R.id.cardExpiration, "09/30");
        // Approval is switched on just before submitting, so the prepaid card is saved.
        CardClient.setApproveForTests(true);
        prepaid.findViewById(R.id.ctaButton).performClick();
        await(prepaid::isFinishing);
        // This is the second card on the account, after the one saved above; its balance is the 50
        // typed into the amount field.
        JsonObject visa = m.lists.get("cards").get(1);
        assertEquals("Prepaid Visa", visa.get("card_type").getAsString());
        assertEquals(50, visa.get("balance").getAsInt());
    }

    @Test
    public void drawerShowsUpgradeAndManageMembershipFromTheStatus() throws Exception {
        Member m = signInWithAddress("ann@example.com");
        MainActivity main = (MainActivity) launch().get();
        // Waiting for the status call ensures the menu shows the non-member state before it is
        // read.
        await(() -> server.calls.contains("GET /api/v1/membership/status"));
        MenuItem join = MainActivity.getNavigationViewMenuItem(main, R.id.action_zeelot);
        MenuItem manage = MainActivity.getNavigationViewMenuItem(main, R.id.action_manage_membership);
        assertEquals("Join Membership", join.getTitle().toString());
        assertFalse(manage.isVisible());

        joinByApi(m, "month_to_month");
        // The menu does not update by itself after the join, so it is refreshed explicitly and
        // then polled until the title changes.
        main.refreshZeelotMenuItem();
        await(() -> "Upgrade Membership".equals(join.getTitle().toString()));
        assertTrue(join.isVisible() && manage.isVisible());
    }

    @Test
    public void theDebugScreensOpenByIntent() {
        for (Class<? extends Activity> cls : java.util.List.of(TestLayoutActivity.class, TestMobileVerificationScreensActivity.class, TestPaymentUiActivity.class)) {
            // Each debug screen must start from a plain intent without finishing itself.
            assertFalse(cls.getSimpleName(), start(cls, new Intent(app, cls)).get().isFinishing());
        }
    }
}
