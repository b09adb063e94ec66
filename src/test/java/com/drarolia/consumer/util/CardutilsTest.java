/*
 * Checks that the list of payment processors, read back through Cardutils, is refreshed from the
 * server whenever the main screen resumes, and that its first entry decides the add-card path.
 * With the default list the native AddCardActivity opens; once fortis leads, the button opens the
 * server's hosted form in PaymentWebViewActivity, which returns the new card as its result. The
 * second test types key by key into the membership card form and checks both the expiry formatting
 * and the CardUtils month and year parsers.
 */
package com.drarolia.consumer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.PaymentWebViewActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.giftcard.AddCardActivity;
import com.drarolia.consumer.giftcard.ChooseCardActivity;
import com.drarolia.preferences.Storage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import stubs.backend.PushRoutes;

/** The processors refreshed on every resume decide the add-card screen; the card helpers. */
public class CardutilsTest extends AppTestBase {

    @Test
    public void resumingRefreshesTheProcessorsThatChooseTheAddCardScreen() throws Exception {
        signIn("Ann", "ann@example.com", "secret1");
        ActivityController<? extends Activity> main = launch();
        // The processors arrive asynchronously after launch, so nothing is clicked until braintree
        // is stored.
        waitFor(() -> Cardutils.Companion.getAvailableProcessors(main.get()).contains("braintree"));
        ChooseCardActivity cards = start(ChooseCardActivity.class, new Intent(app, ChooseCardActivity.class)).get();
        cards.findViewById(R.id.addNewPaymentButton).performClick();
        assertEquals(AddCardActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());

        // Only the stub server changes here; the app keeps its old list until the next resume
        // fetches it.
        PushRoutes.processors(server, "fortis", "braintree");
        Storage.getInstance(app).putStr("show_in_app_review", "true"); // the review prompt takes its failure path here
        main.pause().resume();
        waitFor(() -> Cardutils.Companion.getAvailableProcessors(main.get()).get(0).equals("fortis"));
        assertNull(Storage.getInstance(app).getStr("show_in_app_review"));
        cards.findViewById(R.id.addNewPaymentButton).performClick();
        Intent form = shadowOf(cards).getNextStartedActivity();
        String url = form.getStringExtra("url");
        // The hosted form URL starts with the member's token, followed by further query parameters
        // after the &.
        assertTrue(url, url.startsWith(server.url() + "/webview/redirect?token=" + user().getToken() + "&"));
        PaymentWebViewActivity page = start(PaymentWebViewActivity.class, form).get();
        WebView web = page.findViewById(R.id.webView);
        // The page loads exactly the URL passed in the intent extra.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the member fills in the server's hosted form (Robolectric's WebView loads no page)
        PushRoutes.approveHostedCards(server);
        JsonObject done = JsonParser.parseString(server.call("/webview/payment-methods/create", Map.of("token", user().getToken(),
                "card_number", "4111 1111 1111 1111", "expiration", "12/30", "cvv", "123", "zip", "10001"))).getAsJsonObject();
        // Handing the server's redirect URL to onPageStarted is what ends the flow: the page
        // finishes and puts the new card into its result intent.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url() + done.getAsJsonObject("response").get("redirect").getAsString(), null);
        waitFor(page::isFinishing);
        ZeelCreditCard card = (ZeelCreditCard) shadowOf(page).getResultIntent().getSerializableExtra("card");
        // The title combines the card type with the last four digits.
        assertEquals("Visa ending in 1111", card.getTitle());
    }

    @Test
    public void theExpiryIsFormattedAsTypedAndTheCardHelpersReadIt() {
        com.drarolia.consumer.membership.AddCardActivity add = start(com.drarolia.consumer.membership.AddCardActivity.class,
                new Intent(app, com.drarolia.consumer.membership.AddCardActivity.class)).get();
        EditText expiry = add.findViewById(R.id.cardExpiration);
        // A lone 3 is padded to 03 and the slash added, so the keys 3, 2, 9 give 03/29.
        for (String key : new String[] {"3", "2", "9"}) expiry.append(key);
        assertEquals("03/29", expiry.getText().toString());
        expiry.setText("");
        // After 1, the key 3 is dropped because 13 is no month, so the field keeps "1".
        for (String key : new String[] {"1", "3"}) expiry.append(key);
        assertEquals("1", expiry.getText().toString());
        // The month parser pads a one-digit month: 3/29 gives "03".
        assertEquals("03", com.drarolia.consumer.membership.CardUtils.Companion.getMMfromMMYYStr("3/29"));
        assertEquals("29", com.drarolia.consumer.membership.CardUtils.Companion.getYYfromMMYYStr("03/29"));
    }
}
