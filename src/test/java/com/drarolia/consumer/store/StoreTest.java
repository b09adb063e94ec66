/*
 * Robolectric tests drive the store screens against the stub backend `server`, moving from each
 * activity to the next one it starts and checking the texts shown and the data the server records.
 * The tracker state and the cached product list live on companion objects, so they are reset
 * before each test, and the static card-approval flag is reset after it. `store()` opens the
 * catalogue. `member()` signs a member in and can give them a saved address. `summary()` seeds the
 * tracker so the summary screen can open directly. The last test calls the checkout and purchase
 * endpoints with no UI, to pin down the pricing and the purchase checks.
 */
package com.drarolia.consumer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.braintreepayments.api.CardClient;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.membership.EnterPromoCodeActivity;
import com.drarolia.consumer.membership.ExplainerModalActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Member;

/** The store: browsing, buying signed out, the summary to the order confirmation, member prices, the tracker, the totals. */
public class StoreTest extends AppTestBase {

    @Before
    public void freshFlow() {
        // Companion state outlives a test, so without this reset a test would begin wherever the
        // previous one left the flow, with its address, card or cached products still in place.
        StoreProcessTracker.Companion.setCurrentState(State.SELECTING_PRODUCT);
        StoreProcessTracker.Companion.setSelectedAddress(null);
        StoreProcessTracker.Companion.setSelectedCard(null);
        MainStoreActivity.Companion.setProductsJson(null);
    }

    @After
    public void declineAgain() {
        // One test switches approval on part-way through, so turning it off here keeps card saves
        // in later tests declined unless a test approves them itself.
        CardClient.setApproveForTests(false);
    }

    private MainStoreActivity store() {
        MainStoreActivity store = start(MainStoreActivity.class, new Intent(app, MainStoreActivity.class)).get();
        // Two rows appear, the gun and the roller, once the catalogue has loaded; a test that
        // reads the rows before this could find an empty container.
        waitFor(() -> ((ViewGroup) store.findViewById(R.id.listContainer)).getChildCount() == 2);
        return store;
    }

    /**
     * Callers add `deepCopy()` of this object, so no two members share one mutable address object
     * and a change to one member's address cannot reach another member.
     */
    private static final JsonObject HOME = JsonParser.parseString("{\"id\":900,\"name\":\"Home\",\"address1\":\"1 Main St\",\"zip\":\"10001\"}").getAsJsonObject();

    private Member member(boolean withAddress) {
        signIn("Ann", "ann@example.com", "secret1");
        // This takes the first stored member, which is the signed-in one only while no other
        // member has been added to the server.
        Member m = server.members.values().iterator().next();
        // Members made with `false` have no address, so `summary()` must not be used for them,
        // because `get(0)` would throw.
        if (withAddress) m.lists.get("addresses").add(HOME.deepCopy());
        return m;
    }

    /** The summary for the massage gun shipped to the member's first address. */
    private ActivityController<SummaryActivity> summary(Member m) {
        StoreProcessTracker.Companion.setProductId(11);
        // The address is rebuilt from the member's stored JSON. Its zip 10001 is what the
        // summary's tax line depends on.
        StoreProcessTracker.Companion.setSelectedAddress(new Gson().fromJson(m.lists.get("addresses").get(0), ZeelAddress.class));
        ActivityController<SummaryActivity> c = start(SummaryActivity.class, new Intent(app, SummaryActivity.class));
        // Waiting for "Total" means the checkout summary has come back from the server before the
        // test reads any price.
        waitFor(() -> texts(c.get()).contains("Total"));
        return c;
    }

    @Test
    public void browseShowsProductsWithBothPricesAndLearnMoreOpensTheDetailPagers() {
        // A signed-in member with no address is enough for the catalogue to show the member price
        // ($169) next to the regular price ($199).
        member(false);
        MainStoreActivity store = store();
        List<String> t = texts(store);
        assertTrue(t.toString(), t.containsAll(List.of("Percussion Massage Gun", "Your therapist's favorite tool", "Eases sore muscles",
                "Five speeds, four heads", "Regular price", "$199", "Member price", "$169", "Textured Foam Roller", "$39.50")));
        View gun = ((ViewGroup) store.findViewById(R.id.listContainer)).getChildAt(0);
        // The first row is the gun, and its pager has two pages.
        assertEquals(2, ((ViewPager) gun.findViewById(10011)).getAdapter().getCount());

        gun.findViewById(R.id.learnMoreButton).performClick();
        ProductDetailsActivity details = follow(store, ProductDetailsActivity.class);
        t = texts(details);
        assertTrue(t.toString(), t.containsAll(List.of("Percussion Massage Gun is best for:", "Desk workers", "$169", "Buy Now")));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.productImages).findViewById(R.id.pager)).getAdapter().getCount());
        // This pager has one page, while the catalogue holds two products.
        assertEquals(1, ((ViewPager) details.findViewById(R.id.otherProductsPager)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) details.findViewById(R.id.howToUsePager)).getAdapter().getCount());

        // the roller's extra has no specifications: that section stays empty
        ((ViewGroup) store.findViewById(R.id.listContainer)).getChildAt(1).findViewById(R.id.learnMoreButton).performClick();
        assertTrue(texts(follow(store, ProductDetailsActivity.class)).contains("Textured Foam Roller is best for:"));
    }

    /**
     * A signed-out shopper has no account, so Buy Now sends them to account creation. The new
     * account has no saved address, so the next step is adding one.
     */
    @Test
    public void buyNowSignedOutCreatesAnAccountThenAddsTheShippingAddress() {
        MainStoreActivity store = store();
        ((ViewGroup) store.findViewById(R.id.listContainer)).getChildAt(0).findViewById(R.id.buyNowButton).performClick();
        CreateAccountActivity create = follow(store, CreateAccountActivity.class);
        createAccount(create, "Ray");

        AddLocationActivity add = follow(create, AddLocationActivity.class);
        add.findViewById(R.id.cantFindAddress).performClick();
        AddLocationActivity manual = follow(add, AddLocationActivity.class);
        typeAddress(manual, "5 Elm St", "New York", "NY", "10001");
        manual.findViewById(R.id.ctaButton).performClick();
        // Saving the address typed by hand closes the manual screen and also the search screen
        // under it.
        waitFor(manual::isFinishing);
        assertTrue(add.isFinishing());

        SummaryActivity summary = follow(manual, SummaryActivity.class);
        waitFor(() -> texts(summary).contains("Total"));
        // The new account is not on a plan, so the gun is charged at its regular $199.00.
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("Bea Ray\nbea@example.com", "Percussion Massage Gun", "$199.00")));
    }

    @Test
    public void buyNowSignedOutSignsInThenChoosesASavedShippingAddress() {
        // The member and their saved address exist on the server before the app starts, and the
        // shopper is still signed out.
        server.addMember("Ann", "Lee", "ann@example.com", "secret1").lists.get("addresses").add(HOME.deepCopy());
        MainStoreActivity store = store();
        ((ViewGroup) store.findViewById(R.id.listContainer)).getChildAt(1).findViewById(R.id.buyNowButton).performClick();
        CreateAccountActivity create = follow(store, CreateAccountActivity.class);
        // The subheader switches the flow from account creation to sign-in.
        create.findViewById(R.id.subheader).performClick();
        SignInActivity signIn = follow(create, SignInActivity.class);
        type(signIn, R.id.email, "ann@example.com");
        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.signInButton).performClick();
        waitFor(signIn::isFinishing);

        // The member already has an address, so the flow opens the list of saved addresses instead
        // of the add screen. Continue picks the single row.
        ChooseLocationActivity choose = follow(signIn, ChooseLocationActivity.class);
        waitFor(() -> ((ViewGroup) choose.findViewById(R.id.rowsContainer)).getChildCount() > 0);
        choose.findViewById(R.id.continueButton).performClick();
        assertEquals("1 Main St", StoreProcessTracker.Companion.getSelectedAddress().address1);
        SummaryActivity summary = follow(choose, SummaryActivity.class);
        waitFor(() -> texts(summary).contains("Total"));
        // For the roller, the summary shows its $39.50 price and a $7.95 shipping line.
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("Textured Foam Roller", "$39.50", "$7.95")));
    }

    @Test
    public void summaryWithPromoExplainerAndApprovedCardPurchasesAndConfirms() {
        Member m = member(true);
        ActivityController<SummaryActivity> c = summary(m);
        SummaryActivity summary = c.get();
        // The gun ships free. Tax is 8.875% of 199, which is 17.66125 and shows as $17.66, so the
        // total is 199 + 17.66 = $216.66.
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("$199.00", "FREE", "8.875% Tax", "$17.66", "$216.66", "Continue to Payment")));

        summary.findViewById(R.id.returnsRow).performClick();
        ExplainerModalActivity modal = follow(summary, ExplainerModalActivity.class);
        assertTrue(texts(modal).contains("Unopened items can be returned within 30 days for a full refund."));
        ((ViewGroup) summary.findViewById(R.id.pricingRowsContainer)).getChildAt(1).performClick();
        modal = follow(summary, ExplainerModalActivity.class);
        assertTrue(texts(modal).contains("Orders ship within 2 business days and arrive in 3-5 days."));

        summary.findViewById(R.id.promoCodeOrGiftCardPanel).performClick();
        EnterPromoCodeActivity promo = follow(summary, EnterPromoCodeActivity.class);
        type(promo, R.id.code, "WELCOME20");
        promo.findViewById(R.id.ctaButton).performClick();
        waitFor(promo::isFinishing);
        // Robolectric does not resume the summary when the promo screen finishes, so the test
        // pauses and resumes it to make the totals reload.
        c.pause().resume();
        waitFor(() -> texts(summary).contains("Credit Applied"));
        // The $20 credit brings the total down from 216.66 to $196.66.
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("-$20.00", "$196.66")));

        summary.findViewById(R.id.continueButton).performClick();
        AddCardActivity add = follow(summary, AddCardActivity.class);
        // The test types the card only after the client token has been requested, so the card
        // screen is ready to submit.
        waitFor(() -> server.calls.contains("POST /api/v1/member/card/client_token"));
        type(add, R.id.cardNumber, "4111111111111111");
        type(add, R.id.cardExpiration, "12/30");
        type(add, R.id.cardCVV, "123");
        type(add, R.id.cardLabel, "My Visa");
        add.findViewById(R.id.saveButton).performClick();
        // While approval is off, the save raises an error dialog and no card is stored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(m.lists.get("cards").isEmpty()); // declined: no test approval yet
        CardClient.setApproveForTests(true);
        add.findViewById(R.id.saveButton).performClick();
        waitFor(add::isFinishing);
        c.pause().resume();
        waitFor(() -> summary.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        // Once a card is chosen, the button reads Purchase, and the card shows its label and last
        // four digits.
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("Purchase", "My Visa ending in 1111")));

        summary.findViewById(R.id.continueButton).performClick();
        waitFor(summary::isFinishing);
        OrderConfirmationActivity done = follow(summary, OrderConfirmationActivity.class);
        String eid = m.lists.get("orders").get(0).get("eid").getAsString();
        // The confirmation number is the eid that the server gave the order it saved.
        assertTrue(texts(done).toString(), texts(done).containsAll(List.of("Order Confirmation #" + eid, "$196.66", "1 Main St")));
        // The $20 promo credit was used in full by the purchase.
        assertEquals(0, m.credit, 0.001);
        done.findViewById(R.id.ctaButton).performClick();
        // The confirmation's button starts the app's main screen.
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void memberSeesTheMemberPriceInTheTotals() {
        Member m = member(true);
        // `has_table_zeelot` puts the member on a plan. Tax is 8.875% of 169, which is 14.99875
        // and shows as $15.00, so the total is 169 + 15 = $184.00, with free shipping.
        m.plan = "has_table_zeelot";
        SummaryActivity summary = summary(m).get();
        assertTrue(texts(summary).toString(), texts(summary).containsAll(List.of("$169.00", "$15.00", "$184.00")));
    }

    @Test
    public void trackerMovesThroughTheStoreStates() {
        MainStoreActivity store = store();
        // The tracker is driven directly with the store as context, and each started activity is
        // read back from the shadow.
        StoreProcessTracker.Companion.nextStep(store, Events.CONTINUE_FROM_PRODUCT_SELECTION);
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        // A new account with no addresses goes to the add-address state and screen.
        StoreProcessTracker.Companion.nextStep(store, Events.USER_CREATED_NEW_ACCOUNT);
        assertEquals(State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES, StoreProcessTracker.Companion.getCurrentState());
        assertEquals(AddLocationActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        StoreProcessTracker.Companion.nextStep(store, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED);
        assertEquals(SummaryActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        StoreProcessTracker.Companion.setCurrentState(State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES);
        StoreProcessTracker.Companion.nextStep(store, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED);
        // When the shopper already has addresses, saving a new one starts no new screen.
        assertNull(shadowOf(store).getNextStartedActivity());

        StoreProcessTracker.Companion.setCurrentState(State.SUMMARY);
        StoreProcessTracker.Companion.nextStep(store, Events.CONTINUE_FROM_SUMMARY);
        assertEquals(AddCardActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        // Adding a card moves the state to the summary with a payment method selected.
        StoreProcessTracker.Companion.nextStep(store, Events.NEW_CARD_SUCCESSFULlY_ADDED);
        assertEquals(State.SUMMARY_AFTER_PAYMENT_SELECTED, StoreProcessTracker.Companion.getCurrentState());

        StoreProcessTracker.Companion.setCurrentState(State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY);
        // Going back from an address choice begun on the summary returns the flow to the summary
        // state.
        StoreProcessTracker.Companion.nextStep(store, Events.BACK);
        assertEquals(State.SUMMARY, StoreProcessTracker.Companion.getCurrentState());
    }

    @Test
    public void checkoutTotalsApplyTaxShippingAndCreditAndAPurchaseNeedsTheSameCartAndACard() {
        Member m = server.addMember("Cy", "Lee", "cy@example.com", "secret1");
        String token = server.token(m);
        m.credit = 50;
        m.lists.get("addresses").add(JsonParser.parseString("{\"id\":901,\"address1\":\"2 Oak St\",\"zip\":\"93003\"}").getAsJsonObject());
        m.lists.get("cards").add(JsonParser.parseString("{\"id\":902,\"profile_name\":\"Visa\"}").getAsJsonObject());
        // `Map.of` is immutable, so it is copied into a `HashMap` to allow the `put` calls below.
        // The cart holds two roller units.
        Map<String, String> p = new HashMap<>(Map.of("token", token, "cart[0][product_id]", "12", "cart[0][quantity]", "2", "shipping_address_id", "901"));
        JsonObject sum = JsonParser.parseString(server.call("/api/v1/order/checkout_summary", p)).getAsJsonObject().getAsJsonObject("response");
        // 2 x 39.50 + 7.95 shipping + 7.25% tax on 79 (5.73) = 92.68, less 50 credit
        assertEquals("[79.0, 7.95, 5.73, -50.0, 42.68]", sum.getAsJsonArray("pricing").asList().stream()
                .map(e -> e.getAsJsonObject().get("prc").getAsDouble()).toList().toString());

        // A purchase must carry the transaction eid that the summary returned.
        p.put("transaction_eid", sum.get("transaction_eid").getAsString());
        p.put("cart_hash", "changed");
        p.put("payment_profile_id", "902");
        // A cart hash that differs from the summary's hash is rejected as a changed order.
        assertTrue(server.call("/api/v1/order/purchase", p).contains("Your order has changed"));
        p.put("cart_hash", sum.get("cart_hash").getAsString());
        p.put("payment_profile_id", "1");
        // With the right hash, payment profile 1 is refused because it is not one of this member's
        // cards.
        assertTrue(server.call("/api/v1/order/purchase", p).contains("Please choose a payment method."));
        p.put("payment_profile_id", "902");
        assertTrue(server.call("/api/v1/order/purchase", p).contains("\"eid\""));
        // The purchase uses the member's whole $50 credit and saves the order at the net $42.68.
        assertEquals(0, m.credit, 0.001);
        assertEquals(42.68, m.lists.get("orders").get(0).get("total").getAsDouble(), 0.001);
    }
}
