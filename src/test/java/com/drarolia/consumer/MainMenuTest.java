/*
 * Drives MainActivity's navigation drawer and intent handling under Robolectric, checking which
 * screen each drawer item, deep link or launch extra starts. Tests sign a member in and change
 * that member's server record before launching, so the activity loads the changed state. They then
 * select drawer items by id and read the resulting intent from the activity's shadow.
 * getNextStartedActivity removes the intent it returns from the shadow's queue, so each selection
 * must be followed by exactly one read. The latest shown AlertDialog is how dialogs are found, so
 * a dialog check must come right after the action that opened it.
 */
package com.drarolia.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.AppointmentDetailsActivity;
import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.drarolia.consumer.bookingflow.SaveMyPreferencesActivity;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.giftcard.GiftCardActivity;
import com.drarolia.consumer.giftcard.SelectGiftTypeActivity;
import com.drarolia.consumer.membership.MembershipPlanSelectionActivity;
import com.drarolia.consumer.membership.WebViewActivity;
import com.drarolia.consumer.settings.PeopleListActivity;
import com.drarolia.consumer.settings.SettingsFragment;
import com.drarolia.consumer.store.MainStoreActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.backend.Member;

/** The drawer and what MainActivity routes to: deep links, launch extras, Help, Promo, Invite, Account, Manage Membership. */
public class MainMenuTest extends AppTestBase {
    /**
     * Picks the gift screen from ZeelApplication.USE_NEW_GIFTS_FLOW once, when the class loads, so
     * the drawer and launch-extra route tables expect whichever gift activity that flag selects.
     */
    private static final Class<?> GIFTS = ZeelApplication.USE_NEW_GIFTS_FLOW ? SelectGiftTypeActivity.class : GiftCardActivity.class;

    /**
     * Scans every server member for an exact, case-sensitive email match and fails the test with
     * the email as its message when none matches; if two members share an email, the first in the
     * map's iteration order is returned.
     */
    private Member member(String email) {
        for (Member m : server.members.values()) if (email.equals(m.email)) return m;
        throw new AssertionError(email);
    }

    /**
     * Returns Ann's server record so a test can set fields such as plan, table_credit or lists
     * before it launches MainActivity.
     */
    private Member signInAnn() {
        signIn("Ann", "ann@example.com", "secret1");
        return member("ann@example.com");
    }

    private static NavigationView drawer(Activity a) {
        // Returns null if the activity's layout has no view with the drawer id, and the helpers
        // below then throw NullPointerException.
        return a.findViewById(R.id.drawer);
    }

    private void select(Activity a, int item) {
        // performIdentifierAction runs the item's selection handling as a tap would; idle()
        // follows so that work posted by that handler, such as fragment transactions or dialogs,
        // has run before the caller asserts.
        drawer(a).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static boolean visible(Activity a, int item) {
        // Throws NullPointerException rather than returning false when the menu has no item with
        // this id.
        return drawer(a).getMenu().findItem(item).isVisible();
    }

    private static Fragment shown(Activity a) {
        // Returns whatever fragment is currently in the container view, or null when none has been
        // added.
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String next(Activity a) {
        // Pops the next queued started intent and returns its component class name; throws
        // NullPointerException if nothing was started or the intent has no explicit component.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is a framework android.app.AlertDialog; this is null
        // until some AlertDialog has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager first checks that the manifest routes an
        // ACTION_VIEW intent for this link to MainActivity, so a link claimed by another activity
        // fails here rather than only inside the started activity.
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), target);
        return start(MainActivity.class, intent).get();
    }

    @Test
    public void drawerItemsFollowSignInAndMembershipAndRouteFromMainAndSimpleScreens() throws Exception {
        // Signed out: only the login, signup and zeelot entries may show; account, invite and
        // manage-membership must be hidden.
        Activity out = launch().get();
        assertTrue(visible(out, R.id.action_login) && visible(out, R.id.action_signup) && visible(out, R.id.action_zeelot));
        assertFalse(visible(out, R.id.action_account) || visible(out, R.id.action_invite) || visible(out, R.id.action_manage_membership));

        // The plan is set on the server record before launch; the manage-membership item appears
        // only after the member's data has loaded, which is why the next launch waits for it.
        signInAnn().plan = "month_to_month";
        Activity main = launch().get();
        waitFor(() -> visible(main, R.id.action_manage_membership));
        assertFalse(visible(main, R.id.action_login) || visible(main, R.id.action_signup));
        assertTrue(visible(main, R.id.action_account) && visible(main, R.id.action_invite));
        // For a member with a plan, the zeelot entry keeps its route but its title becomes
        // "Upgrade Membership".
        assertEquals("Upgrade Membership", drawer(main).getMenu().findItem(R.id.action_zeelot).getTitle().toString());

        // LinkedHashMap keeps insertion order, so items are selected one at a time and each next()
        // pops exactly the intent the item just selected started.
        Map<Integer, Class<?>> routes = new LinkedHashMap<>();
        routes.put(R.id.action_login, SignInActivity.class);
        routes.put(R.id.action_signup, SaveMyPreferencesActivity.class);
        routes.put(R.id.action_invite, RefActivity.class);
        routes.put(R.id.action_zeelot, MembershipPlanSelectionActivity.class);
        routes.put(R.id.action_gift_cards, GIFTS);
        routes.put(R.id.action_store, MainStoreActivity.class);
        routes.put(R.id.action_pricing_locations, PricingLookupActivity.class);
        routes.put(R.id.action_manage_membership, WebViewActivity.class);
        for (Map.Entry<Integer, Class<?>> route : routes.entrySet()) {
            select(main, route.getKey());
            assertEquals(route.getValue().getName(), next(main));
        }
        // Account and Home do not start activities; they swap the fragment in the container, so
        // they are checked with shown() instead of next().
        select(main, R.id.action_account);
        assertTrue(shown(main) instanceof SettingsFragment);
        select(main, R.id.action_home);
        assertTrue(shown(main) instanceof NewDashboardFragment);

        // a MainActivitySimple screen (Account -> People) restarts MainActivity with its launchExtra
        select(main, R.id.action_account);
        // Tapping the People row queues an intent; starting it as a real activity gives a screen
        // that has its own drawer.
        clickRow(main, "People");
        Activity people = start(PeopleListActivity.class, shadowOf(main).getNextStartedActivity()).get();
        Map<Integer, MainActivity.LaunchExtra> extras = new LinkedHashMap<>();
        // Home maps to null because its restart intent carries no launch extra, and
        // getSerializableExtra then returns null, which assertEquals accepts.
        extras.put(R.id.action_home, null);
        extras.put(R.id.action_login, MainActivity.LaunchExtra.LOGIN);
        extras.put(R.id.action_signup, MainActivity.LaunchExtra.SIGNUP);
        extras.put(R.id.action_zeelot, MainActivity.LaunchExtra.ZEELOT);
        extras.put(R.id.action_gift_cards, MainActivity.LaunchExtra.GIFTCARDS);
        extras.put(R.id.action_store, MainActivity.LaunchExtra.STORE);
        extras.put(R.id.action_pricing_locations, MainActivity.LaunchExtra.PRICING);
        extras.put(R.id.action_manage_membership, MainActivity.LaunchExtra.MANAGE_MEMBERSHIP);
        extras.put(R.id.action_account, MainActivity.LaunchExtra.ACCOUNT);
        Intent restart = null;
        for (Map.Entry<Integer, MainActivity.LaunchExtra> e : extras.entrySet()) {
            select(people, e.getKey());
            restart = shadowOf(people).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(e.getValue(), restart.getSerializableExtra(MainActivity.ID_LAUNCH_EXTRA));
            // Every restart must clear the task, so the People screen does not stay underneath the
            // new MainActivity.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
        // After the loop, restart holds the last intent, the ACCOUNT one, so the MainActivity it
        // starts must open on SettingsFragment.
        assertTrue(shown(start(MainActivity.class, restart).get()) instanceof SettingsFragment);
        // Invite, Help and Promo are handled on the People screen itself: Invite starts
        // RefActivity directly, Help adds a fragment tagged "help" and Promo shows the promo
        // dialog, none of them restarting MainActivity.
        select(people, R.id.action_invite);
        assertEquals(RefActivity.class.getName(), next(people));
        select(people, R.id.action_help);
        assertTrue(((AppCompatActivity) people).getSupportFragmentManager().findFragmentByTag("help") instanceof HelpDialogFragment);
        select(people, R.id.action_promo);
        assertEquals("Enter Promo Code", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * Finds the settings row whose primary text equals the title and clicks its inner row view.
     * contentEquals compares against the CharSequence without converting it to a String. The test
     * fails with the title when no row matches, and a row lacking a primary view throws
     * NullPointerException.
     */
    private static void clickRow(Activity a, String title) {
        ViewGroup rows = a.findViewById(R.id.settings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView primary = rows.getChildAt(i).findViewById(R.id.primary);
            if (title.contentEquals(primary.getText())) {
                rows.getChildAt(i).findViewById(R.id.row).performClick();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void deepLinksAndLaunchExtrasRouteFromMainActivity() throws Exception {
        Member ann = signInAnn();
        // A booking with appointment_id 42 and uid B42 is added to Ann's bookings list so that the
        // pending_appointment link with id=42 has a booking to find.
        JsonObject booking = JsonParser.parseString("{\"appointment_id\": 42, \"uid\": \"B42\", \"status\": {}}").getAsJsonObject();
        ann.lists.get("bookings").add(booking);

        assertEquals(RefActivity.class.getName(), next(open("zeel://invite")));
        // The promo_code query parameter prefills the promo dialog's text field with RELAX10.
        open("zeel://invite?promo_code=RELAX10");
        assertEquals("RELAX10", ((EditText) dialog().findViewById(android.R.id.text1)).getText().toString());
        assertEquals(HowManyPeopleActivity.class.getName(), next(open("zeel://rebook")));
        Activity pending = open("zeel://pending_appointment?id=42");
        // The details screen starts only after the bookings have loaded, so the test polls with
        // peekNextStartedActivity, which leaves the intent queued, and then pops it.
        waitFor(() -> shadowOf(pending).peekNextStartedActivity() != null);
        Intent details = shadowOf(pending).getNextStartedActivity();
        assertEquals(AppointmentDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The booking extra is the ZeelBooking built from the JSON above; uid B42 shows that id 42
        // selected that entry.
        assertEquals("B42", ((ZeelBooking) details.getSerializableExtra("booking")).uid);

        // a promo's link on the dashboard goes to the static handler
        MainActivity.handleDeeplinks(pending, new Intent().setData(Uri.parse("zeel://promo?promo_code=WELCOME20")));
        // The static handler opens the same promo dialog, prefilled from the link's promo_code.
        assertEquals("WELCOME20", ((EditText) dialog().findViewById(android.R.id.text1)).getText().toString());
        // a promo's zeelot link, like the link itself, opens the older membership screens with its category
        MainActivity.handleDeeplinks(pending, new Intent(Intent.ACTION_VIEW, Uri.parse("zeel://zeelot?category_2=trial")));
        // The started intent is resolved through the package manager, which also works for an
        // intent with no explicit component.
        assertEquals(MainZeelotActivity.class.getName(), app.getPackageManager().resolveActivity(shadowOf(pending).getNextStartedActivity(), 0).activityInfo.name);
        Activity zeelot = start(MainZeelotActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zeel://zeelot?category_2=trial"))).get();
        // Starting MainZeelotActivity with that link shows category_2=trial arriving as the TRIAL
        // contract type in the extra for ZeelotInfoScreenActivity.
        assertEquals(ZeelotContractTypeTracker.ZeelotContractType.TRIAL, shadowOf(zeelot).getNextStartedActivity().getSerializableExtra(ZeelotInfoScreenActivity.TYPE));

        Map<MainActivity.LaunchExtra, Class<?>> routes = new LinkedHashMap<>();
        routes.put(MainActivity.LaunchExtra.LOGIN, SignInActivity.class);
        routes.put(MainActivity.LaunchExtra.SIGNUP, SaveMyPreferencesActivity.class);
        routes.put(MainActivity.LaunchExtra.MANAGE_MEMBERSHIP, WebViewActivity.class);
        routes.put(MainActivity.LaunchExtra.GIFTCARDS, GIFTS);
        routes.put(MainActivity.LaunchExtra.ZEELOT, MembershipPlanSelectionActivity.class);
        routes.put(MainActivity.LaunchExtra.PRICING, PricingLookupActivity.class);
        routes.put(MainActivity.LaunchExtra.STORE, MainStoreActivity.class);
        routes.put(MainActivity.LaunchExtra.APPOINTMENTS, AppointmentsActivity.class);
        routes.put(MainActivity.LaunchExtra.SHOW_APPOINTMENT, AppointmentDetailsActivity.class);
        for (Map.Entry<MainActivity.LaunchExtra, Class<?>> route : routes.entrySet()) {
            // Every launch also carries the booking from the details intent, so SHOW_APPOINTMENT
            // has a booking to open.
            Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.ID_LAUNCH_EXTRA, route.getKey())
                    .putExtra("booking", details.getSerializableExtra("booking"));
            Activity main = start(MainActivity.class, intent).get();
            // The extra's name is the assertion message, so a failure says which launch extra went
            // to the wrong screen.
            assertEquals(route.getKey().name(), route.getValue().getName(), next(main));
            // Once the extra has been handled, the activity's intent no longer holds it.
            assertFalse(main.getIntent().hasExtra(MainActivity.ID_LAUNCH_EXTRA));
        }
    }

    @Test
    public void helpOpensLiveChatSmsFaqAndAbout() throws Exception {
        signInAnn();
        Activity main = launch().get();
        // Each row pairs a Help option's view id, stored as a string and parsed back in the loop,
        // with the data URI its click must open.
        String[][] expected = {
                {String.valueOf(R.id.live_chat), "sms:555-010"},
                {String.valueOf(R.id.faq), "https://www.app.example/help"},
                {String.valueOf(R.id.about), "https://www.app.example/about/mobile_menu"}};
        for (String[] item : expected) {
            // Help is reopened on every pass, so each option is clicked on a freshly shown Help
            // fragment.
            select(main, R.id.action_help);
            HelpDialogFragment help = (HelpDialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("help");
            help.getView().findViewById(Integer.parseInt(item[0])).performClick();
            idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(item[1], intent.getDataString());
            // Only the SMS intent is also checked for its prefilled sms_body.
            if (item[1].startsWith("sms:")) assertEquals("Hi Acme, this is Ann L. ", intent.getStringExtra("sms_body"));
        }
    }

    @Test
    public void promoCodeFromTheDrawerRedeemsAKnownCodeAndShowsTheServersErrorForAnUnknownOne() throws Exception {
        signInAnn();
        Activity main = launch().get();
        select(main, R.id.action_promo);
        AlertDialog enter = dialog();
        ((EditText) enter.findViewById(android.R.id.text1)).setText("welcome20");
        enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Promo Code Redeemed!".equals(shadowOf(dialog()).getTitle().toString()));
        // A $20 credit on a zero balance gives "Your credit is now $20.00."
        assertEquals("$20 has been added to your account. Your credit is now $20.00.", shadowOf(dialog()).getMessage().toString());

        select(main, R.id.action_promo);
        enter = dialog();
        ((EditText) enter.findViewById(android.R.id.text1)).setText("NOPE");
        enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a null title into "null" instead of throwing, so waitFor keeps
        // polling while the latest dialog has no title.
        waitFor(() -> "Error".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("Sorry, NOPE is not a valid promo code.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void inviteShowsTheReferralCodeToCopyAndShare() throws Exception {
        // The expected referral code is "ANN" followed by the member's server id; for example, id
        // 7 gives ANN7.
        String code = "ANN" + signInAnn().id;
        Activity main = launch().get();
        select(main, R.id.action_invite);
        Activity ref = start(RefActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // The code appears only after the referral data has loaded, so the test waits before
        // tapping copy.
        waitFor(() -> texts(ref).contains(code));

        ref.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ref.findViewById(R.id.inviteShareGeneralButton).performClick();
        // The general share button starts an intent that wraps the ACTION_SEND intent in
        // EXTRA_INTENT, as a chooser intent does, so the test unwraps it before checking.
        Intent share = shadowOf(ref).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        ref.findViewById(R.id.inviteShareTextButton).performClick();
        // The text-message share button is checked only for a sms_body that contains the code.
        assertTrue(shadowOf(ref).getNextStartedActivity().getStringExtra("sms_body").contains(code));
    }

    @Test
    public void accountShowsTheCreditsAndLogOutReturnsToTheWelcomeScreen() throws Exception {
        signInAnn().table_credit = 35;
        Activity main = launch().get();
        // The test waits until the local user reflects the server's 35 credit, so the Account
        // screen shows it formatted as "$35.00".
        waitFor(() -> user().table_credit == 35);
        select(main, R.id.action_account);
        assertTrue(texts(main).toString(), texts(main).contains("$35.00"));

        main.findViewById(R.id.log_out).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Log out must restart MainActivity with the task cleared; the restarted activity shows
        // the welcome screen, and the local user no longer has an email.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity welcome = start(MainActivity.class, restart).get();
        assertTrue(texts(welcome).contains("Get started"));
        assertFalse(User.getUser().hasEmailAddress());
    }

    @Test
    public void manageMembershipOpensTheWebViewOnTheChosenEndpointWithTheToken() throws Exception {
        // This plan value makes the manage-membership item visible once the member has loaded.
        signInAnn().plan = "has_table_zeelot";
        Activity main = launch().get();
        waitFor(() -> visible(main, R.id.action_manage_membership));
        select(main, R.id.action_manage_membership);
        Activity web = start(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // The expected URL is the server base URL plus the redirect path, with the signed-in
        // user's token, source=android and the membership settings destination, in that exact
        // order.
        assertEquals(server.url() + "/webview/redirect?token=" + user().getToken()
                        + "&source=android&destination=/settings/personal/membership",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(texts(web).contains("Manage Membership"));
    }
}
