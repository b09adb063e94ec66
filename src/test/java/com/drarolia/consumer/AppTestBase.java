/*
 * Gives every app-level Robolectric test the same starting point. Before each test it clears
 * static state left by earlier tests, creates the manifest's content providers and starts a
 * BackendServer. It then adds that server as a new endpoint, makes it current, and resets the API
 * layers. The helpers drive the app as a user would: they set field texts by id, click views and
 * run the main looper until a condition holds, because answers come back on the server's thread.
 * Navigation helpers take the intent a screen recorded through its shadow and start that activity
 * themselves, and text helpers walk the view tree to find or list what a screen shows.
 */
package com.drarolia.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.CardClient;
import com.drarolia.api.Api;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiClient;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker;
import com.drarolia.preferences.ZeelEndpoint;
import com.drarolia.preferences.ZeelPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.backend.BackendServer;

/**
 * Starts the app as Android would (Robolectric creates ZeelApplication from the manifest), with the
 * backend stand-in on a free loopback port chosen through the app's own endpoint setting.
 */
@RunWith(AppRunner.class)
public abstract class AppTestBase {
    /**
     * A new server for each test, started in setup and stopped after it; subclasses read its
     * members and its recorded calls.
     */
    protected BackendServer server;
    /**
     * The application Robolectric built for this test, used as the context for handlers, intents
     * and package lookups.
     */
    protected Context app;

    /**
     * The order matters: static state is cleared first, then providers are created, then the
     * endpoint is added and selected, and Api and ApiClient are reset last, once the new endpoint
     * is current.
     */
    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a fresh process: no user loaded yet (Robolectric keeps static fields between tests)
        java.lang.reflect.Field user = User.class.getDeclaredField("user");
        // The field is not accessible, so access checks are lifted before it is cleared; null is a
        // valid receiver because the field is static.
        user.setAccessible(true);
        user.set(null, null);
        // nor stored values read through an earlier app's preferences, nor an earlier booking's choices
        com.drarolia.preferences.Storage.instance = null;
        // Both the current and the previous state go back to INTRO, and every other booking-flow
        // field returns to its empty start value (no order, index 0, no zip, address or card, no
        // membership choice).
        BookingFlowProcessTracker.currentState = BookingFlowProcessTracker.prevState = com.drarolia.consumer.bookingflow.State.INTRO;
        BookingFlowProcessTracker.order = null;
        BookingFlowProcessTracker.currentMassageIndex = 0;
        BookingFlowProcessTracker.zip = null;
        BookingFlowProcessTracker.selectedAddress = BookingFlowProcessTracker.mailingAddress = null;
        BookingFlowProcessTracker.selectedCard = null;
        BookingFlowProcessTracker.joinAsMember = BookingFlowProcessTracker.joinAsMemberPlus = false;
        BookingFlowProcessTracker.signedUpForMember = BookingFlowProcessTracker.signeUpForMemberPlus = false;
        // The same reflection pattern as for User clears the tracked contract type, which has no
        // public setter here.
        java.lang.reflect.Field contractType = ZeelotContractTypeTracker.class.getDeclaredField("currentContractType");
        contractType.setAccessible(true);
        contractType.set(null, null);
        // and the card form's payment stand-in declines unless a test approves
        CardClient.setApproveForTests(false);
        // as Android does at a process start, the manifest's content providers are created
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // The endpoint is built only after start(), because url() carries the port the server was
        // given when it started.
        server = new BackendServer().start();
        ZeelEndpoint local = new ZeelEndpoint();
        local.name = "Local";
        local.url = server.url();
        ZeelPreferences.get().addApiEndpoint(local);
        // The new endpoint is appended, so it is always the last: with three endpoints already
        // stored the array length becomes 4 and index 4 - 1 = 3 is selected.
        ZeelPreferences.get().setCurrentEndpointIndex(ZeelPreferences.getAllEndpoints().length - 1);
        Api.reset();
        ApiClient.reset();
    }

    /**
     * Runs after every test, including failed ones, so each server is stopped before the next test
     * starts its own.
     */
    @After
    public void stopBackend() {
        server.stop();
    }

    /** Signs a member in through the app's own login call, as the sign-in screen does. */
    protected void signIn(String fname, String email, String password) {
        // The member is registered on the server with the fixed last name Lee before the login, so
        // the login finds that account.
        server.addMember(fname, "Lee", email, password);
        logIn(email, password);
    }

    /** The app's login call, which loads the user afresh from the server. */
    protected void logIn(String email, String password) {
        // Returns only after the handler finishes, so User.getUser() already holds the server's
        // answer when signIn returns.
        callAndWait(h -> Api.login(email, password, h));
    }

    /** Loads the user again through the app's Retrofit 2 refresh call. */
    protected void refreshUser() {
        // Api2.callWithHandler routes the Retrofit call's result to the same ApiHandler that
        // callAndWait watches for onFinished.
        callAndWait(h -> Api2.callWithHandler(ApiClient.getApiInterface().refreshUser(Api.parameters(false)), h));
    }

    /** Makes an app API call and runs the looper until its handler has finished. */
    protected void callAndWait(Consumer<ApiHandler> request) {
        // A one-element array, because the anonymous handler may capture only effectively final
        // locals yet must set the flag.
        boolean[] done = {false};
        request.accept(new ApiHandler(app) {
            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        // If onFinished is never called, waitFor fails with "timed out" after its ten-second
        // limit.
        waitFor(() -> done[0]);
    }

    /** A nonce for a Visa, tokenized while the Braintree stand-in approves it (this call only). */
    protected String approvedNonce() {
        // Approval is on only around tokenize and is switched off right after, so any later card
        // form in the same test declines again.
        CardClient.setApproveForTests(true);
        Card card = new Card();
        card.setNumber("4111111111111111");
        card.setExpirationDate("07/30");
        String[] nonce = {null};
        new CardClient(new BraintreeClient(app, "token")).tokenize(card, (n, e) -> nonce[0] = n.getString());
        CardClient.setApproveForTests(false);
        return nonce[0];
    }

    /** Fills a create-account form for Bea (zip 10001, password secret1), submits it and waits for it to close. */
    protected void createAccount(Activity form, String lastName) {
        type(form, R.id.firstName, "Bea");
        type(form, R.id.lastName, lastName);
        type(form, R.id.email, "bea@example.com");
        type(form, R.id.mobile, "2125550100");
        type(form, R.id.zip, "10001");
        type(form, R.id.password, "secret1");
        type(form, R.id.repeatPassword, "secret1");
        // The submit button is clicked only after all seven fields are set; password and
        // repeatPassword carry the same value.
        form.findViewById(R.id.createAccountButton).performClick();
        // If the form stays open, for example because a field is rejected, waitFor fails after ten
        // seconds.
        waitFor(form::isFinishing);
    }

    /** Types an address into an address form typed by hand. */
    protected static void typeAddress(Activity form, String address, String city, String state, String zip) {
        type(form, R.id.address, address);
        type(form, R.id.city, city);
        type(form, R.id.state, state);
        type(form, R.id.zip, zip);
    }

    /** Fills the complete-your-profile form for Ann Lee, born 07/07/1980, with the third gender choice, and saves it. */
    protected void completeProfile(Activity profile) {
        type(profile, R.id.firstName, "Ann");
        type(profile, R.id.lastName, "Lee");
        type(profile, R.id.dobValue, "07/07/1980");
        View gender = profile.findViewById(R.id.gender);
        // The gender control is measured with exact 600 x 60 px specs; then the child at index 2
        // of its container, the third choice, is clicked.
        gender.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        ((ViewGroup) gender.findViewById(R.id.container)).getChildAt(2).performClick();
        profile.findViewById(R.id.ctaButton).performClick();
        waitFor(profile::isFinishing);
    }

    /** The launcher activity of the manifest, started by its launch intent. */
    protected ActivityController<? extends Activity> launch() throws Exception {
        // The test follows whatever activity the manifest marks as launcher: the package's launch
        // intent is resolved and the activity class is loaded from the resolved name.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and visible in turn; the idle that
        // follows runs the work those callbacks posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper until the condition holds (answers arrive from the server's thread). */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock, because answers come from a
        // real server thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass runs the queued main-looper work and then sleeps 10 ms so the server
            // thread can deliver; an interrupt ends the test with an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs anything posted by the work that made it
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs only the main-looper tasks already due; unlike idleFor, it does not move the looper's
     * clock forward.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the last one started, which must be the one expected. */
    protected static Intent next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so a second call for a single
        // start finds nothing and the assertion fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        // The class name comes from the intent's component, so an intent with only an action and
        // no component throws NullPointerException here.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen the last one started, which must be the one expected. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Goes through start, so the opened screen is fully set up and the looper is idled before
        // it is returned.
        return start(expected, next(from, expected)).get();
    }

    /**
     * Sets the whole text in one call; the id must name a TextView in the activity, otherwise this
     * throws.
     */
    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The view showing exactly this text (visible or not), or null. */
    protected static View withText(View v, String text) {
        // Searches depth-first: a matching parent wins over its children, and among siblings the
        // first in child order wins; hidden views are included and the match is exact after
        // toString.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts the screen shows, in order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Starting at the decor view covers the toolbar as well as the content.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, unlike in
        // withText; views with empty text add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Reads the static user that the app's login and refresh calls fill in; it is null until one
     * of them has run.
     */
    protected static User user() {
        return User.getUser();
    }
}
