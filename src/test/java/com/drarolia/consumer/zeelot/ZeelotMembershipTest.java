/*
 * Walks the membership signup screens from contract types through details, signup and review. It
 * checks the text each screen shows, the prices that each contract and table choice produce, and
 * that a confirmed booking reaches the stub server as a plan and a saved address. Each screen is
 * started from the intent its predecessor recorded, by passing getNextStartedActivity into start.
 * The review helper fills the address form and opens Review; addApprovedCard prepares a payment
 * profile through Api2 before the flow begins. viewTexts collects the texts of bare inflated
 * views, which no activity holds.
 */
package com.drarolia.consumer.zeelot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.drarolia.api.Api2;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.MainZeelotActivity;
import com.drarolia.consumer.MassageVideoFragment;
import com.drarolia.consumer.NewZeelotMembershipActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ReviewActivity;
import com.drarolia.consumer.ZeelotContractTypeTracker;
import com.drarolia.consumer.ZeelotContractTypeTracker.ZeelotContractType;
import com.drarolia.consumer.ZeelotInfoScreenActivity;
import com.drarolia.consumer.ZeelotMembershipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.backend.Member;

public class ZeelotMembershipTest extends AppTestBase {

    /** The 12-month contract's details, the free table and a new address, the terms, and a purchase paid by an approved card. */
    @Test
    public void contractDetailsTableAddressTermsAndPurchase() {
        signIn("Zoe", "zoe@example.com", "secret1");
        // Picks the member that has an email, which is the one the sign-in created.
        Member m = server.members.values().stream().filter(x -> x.email != null).findFirst().get();
        // The card is saved and loaded into the user before the flow starts, so it is ready by the
        // time of booking.
        addApprovedCard();

        MainZeelotActivity types = start(MainZeelotActivity.class, new Intent(app, MainZeelotActivity.class)).get();
        ((ViewGroup) types.findViewById(R.id.bullet_points)).getChildAt(0).findViewById(R.id.button2).performClick();
        ZeelotInfoScreenActivity details = start(ZeelotInfoScreenActivity.class, shadowOf(types).getNextStartedActivity()).get();
        assertTrue(texts(details).contains("FREE MASSAGE TABLE"));
        details.findViewById(R.id.signupButton).performClick();

        NewZeelotMembershipActivity signup = start(NewZeelotMembershipActivity.class, shadowOf(details).getNextStartedActivity()).get();
        ViewPager tables = signup.findViewById(R.id.table_pager);
        // Tapping the first table page picks the free table and opens an info dialog; idle() lets
        // that dialog appear.
        tables.getChildAt(0).performClick();
        idle();
        assertTrue(texts(signup).contains("YOUR FREE MASSAGE TABLE"));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Free Massage Table", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.close).performClick();

        ReviewActivity review = review(signup);
        assertTrue(texts(review).contains("12-Month Premier Membership"));
        // On the 12-month contract with the free table the review shows $99.00, against $129.00
        // for month-to-month below.
        assertTrue(texts(review).contains("$99.00"));
        review.findViewById(R.id.book).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // MainActivity starts only after the purchase call returns; peek leaves the intent in
        // place for the next line to read.
        waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertEquals("has_table_zeelot", m.plan);
        // The address typed by the review helper was saved on the server along with the plan.
        assertEquals("10001", m.lists.get("addresses").get(0).get("zip").getAsString());
    }

    /** Month-to-month (from its link) ships no table; on the 12-month contract the premium table adds its price. */
    @Test
    public void contractTypeAndTableSetThePrice() {
        signIn("Max", "max@example.com", "secret1");
        // The category_2 extra skips the list of types and forwards straight to the month-to-month
        // details.
        MainZeelotActivity link = start(MainZeelotActivity.class, new Intent(app, MainZeelotActivity.class).putExtra("category_2", "month_to_month")).get();
        ZeelotInfoScreenActivity details = start(ZeelotInfoScreenActivity.class, shadowOf(link).getNextStartedActivity()).get();
        assertTrue(texts(details).contains("MONTH-TO-MONTH MEMBERSHIP"));
        details.findViewById(R.id.signupButton).performClick();
        NewZeelotMembershipActivity signup = start(NewZeelotMembershipActivity.class, shadowOf(details).getNextStartedActivity()).get();
        // Month-to-month offers no free table, only the own-table choice.
        assertTrue(texts(signup).contains("I Have My Own Massage Table"));
        List<String> m2m = texts(review(signup));
        assertTrue(m2m.contains("Month-to-Month Premier Membership"));
        assertTrue(m2m.contains("$129.00"));
        assertFalse(m2m.contains("Free Massage Table"));

        // The older screen reads the contract type from the static tracker, so the type must be
        // set before that screen starts.
        ZeelotContractTypeTracker.setCurrentContractType(ZeelotContractType.STANDARD);
        ZeelotMembershipActivity older = start(ZeelotMembershipActivity.class, new Intent(app, ZeelotMembershipActivity.class)).get();
        ((ViewPager) older.findViewById(R.id.table_pager)).setCurrentItem(1);
        List<String> premium = texts(review(older));
        assertTrue(premium.contains("Premium Massage Table"));
        assertTrue(premium.contains("$400.00"));
        // The premium table adds its price to the membership: $99.00 + $400.00 = $499.00.
        assertTrue(premium.contains("$499.00"));
    }

    /** The views no screen uses yet, and the massage video page, inflate. */
    @Test
    public void unusedViewsAndTheVideoPageInflate() throws Exception {
        // Any activity works as the host that supplies the inflater and the fragment container.
        ZeelotInfoScreenActivity host = start(ZeelotInfoScreenActivity.class, new Intent(app, ZeelotInfoScreenActivity.class)).get();
        LayoutInflater inflater = host.getLayoutInflater();
        // One attribute set carries every custom attribute that the views below are checked for.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Remember me")
                .addAttribute(R.attr.sfcHeader, "Header").addAttribute(R.attr.body, "Body").build();
        for (String name : new String[] {"com.drarolia.consumer.CustomNumberPicker", "com.drarolia.consumer.CustomRoundView",
                "com.drarolia.consumer.WrapContentViewPager", "com.drarolia.consumer.components.CustomSlider"}) {
            // With a null prefix, createView takes the full class name and builds the view through
            // its (Context, AttributeSet) constructor.
            assertEquals(name, inflater.createView(name, null, attrs).getClass().getName());
        }
        assertTrue(viewTexts(inflater.createView("com.drarolia.consumer.components.MyCheckbox", null, attrs)).contains("Remember me"));
        List<String> card = viewTexts(inflater.createView("com.drarolia.consumer.components.SimpleFullCard", null, attrs));
        assertTrue(card.contains("Header") && card.contains("Body"));
        // The selector lists its massage types on its own; the attribute set provides none of
        // them.
        assertTrue(viewTexts(inflater.createView("com.drarolia.consumer.MassageTypeSelector", null, attrs)).contains("Deep Tissue"));

        MassageVideoFragment video = new MassageVideoFragment();
        Bundle args = new Bundle();
        // Position 1 selects the video page whose text is checked below.
        args.putInt(MassageVideoFragment.EXTRA_POSITION, 1);
        video.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists before the next
        // assertion.
        host.getSupportFragmentManager().beginTransaction().add(R.id.bullet_points, video).commitNow();
        assertTrue(texts(host).contains("Deep Tissue"));
    }

    /** Types a new address into the screen's form, opens Review and waits for its price. */
    private ReviewActivity review(Activity screen) {
        // Both signup screens hold this address form, so one helper serves both.
        typeInAddress(screen, R.id.name, "Home");
        typeInAddress(screen, R.id.address, "5 Elm St");
        typeInAddress(screen, R.id.zip, "10001");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_review, 0);
        ReviewActivity review = start(ReviewActivity.class, shadowOf(screen).getNextStartedActivity()).get();
        // Book becomes visible only after the price has loaded.
        waitFor(() -> review.findViewById(R.id.book).getVisibility() == View.VISIBLE);
        return review;
    }

    /** Types into the address form, the view inside the AddressFragment (whose own view is R.id.address too). */
    private static void typeInAddress(Activity screen, int id, String text) {
        ((EditText) ((ViewGroup) screen.findViewById(R.id.address)).getChildAt(0).findViewById(id)).setText(text);
    }

    /** A card the Braintree stand-in approves in this test only, saved and loaded into the user. */
    private void addApprovedCard() {
        String nonce = approvedNonce();
        // The nonce must exist first; callAndWait blocks until the profile is created, and
        // refreshUser then loads it into the stored user.
        callAndWait(h -> Api2.createPaymentProfile("Visa 1111", nonce, h));
        refreshUser();
    }

    /**
     * Depth first, with a parent before its children; any TextView subclass, such as a Button or
     * an EditText, adds its text.
     */
    private static List<String> viewTexts(View view) {
        List<String> out = new java.util.ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(viewTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
