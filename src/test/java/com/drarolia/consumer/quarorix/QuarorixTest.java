/*
 * Exercises the guidance SDK as the app wires it, against a local QuarorixServer whose URL the SDK
 * reads from the quarorix.url system property. Each test starts MainActivity, then checks what the
 * server records (registered applications, streamed screens, screen fetches, visitors) and what
 * the SDK draws into the activity's view tree, found by view class simple name. The listener set
 * in setup appends each SDK event with its extras to events. Teardown stops the server and resets
 * the SDK's wizard flag, opened-widget flag and pending triggers, so one test's SDK state does not
 * carry into the next.
 */
package com.drarolia.consumer.quarorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.HowItWorksActivity;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.quarorix.quarorix.Quarorix;
import com.quarorix.quarorix.QuarorixEvent;
import com.quarorix.quarorix.data.TriggerRepository;
import com.quarorix.quarorix.di.QuarorixModule;
import com.quarorix.quarorix.parser.CssSelectorMatcher;
import com.quarorix.quarorix.parser.CssSelectorParser;
import com.quarorix.quarorix.utils.model.HighlightedElementWidget;
import com.quarorix.quarorix.utils.model.TourNavigationSettingsWidget;
import com.quarorix.quarorix.utils.model.TourNavigationWidget;
import com.quarorix.quarorix.utils.model.TourStepsWidget;
import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme;
import com.quarorix.quarorix.widget.IntegratedWidgetView;
import com.quarorix.quarorix.widget.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import stubs.backend.QuarorixServer;

/**
 * The Quarorix SDK as the app joins it (ZeelApplication sets the widget id, MainActivity registers
 * its intent), against the SDK's server stand-in, reached through the SDK's setting quarorix.url.
 */
public class QuarorixTest extends AppTestBase {
    /**
     * Prefix of every screen identifier the SDK reports; the activity class, and a fragment class
     * where one shows, follow it.
     */
    private static final String SCREEN = "android-material://consumer.drarolia.com?activityClass=";
    private QuarorixServer quarorix;
    /**
     * Each entry holds the event and its extras; the listener's data argument is not kept.
     */
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void startQuarorix() throws Exception {
        quarorix = new QuarorixServer().start();
        // Set after start() because the URL is known only then, and before any activity starts so
        // the SDK reaches this server.
        System.setProperty("quarorix.url", quarorix.url());
        Quarorix.INSTANCE.setListener((event, extras, data) -> events.add(new Object[] {event, extras}));
    }

    @After
    public void stopQuarorix() throws Exception {
        quarorix.stop();
        System.clearProperty("quarorix.url");
        // the SDK is a process-wide object, and Robolectric keeps static state between tests
        java.lang.reflect.Field wizard = Quarorix.class.getDeclaredField("wizardEnable");
        wizard.setAccessible(true);
        wizard.set(null, false);
        QuarorixModule.INSTANCE.getWidgetFactoryHelper().setWidgetOpened(false);
        TriggerRepository.Companion.getShouldDisplayTrigger().clear();
    }

    private ActivityController<MainActivity> welcome(String link) {
        // A null link gives a plain explicit start; otherwise a VIEW intent carrying the link,
        // which MainActivity handles as a deep link.
        Intent intent = link == null ? new Intent(app, MainActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return start(MainActivity.class, intent);
    }

    private <T extends View> T find(View root, String className) {
        // Depth-first search returning the first visible view whose class simple name matches;
        // hidden views are skipped, so null means none is shown.
        if (root.getClass().getSimpleName().equals(className) && root.getVisibility() == View.VISIBLE) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), className);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View find(Activity activity, String className) {
        return find(activity.getWindow().getDecorView(), className);
    }

    /** The page the widget's web view loaded, fetched from the stand-in. */
    private String page(Activity activity) throws Exception {
        WebView web = activity.findViewById(com.quarorix.quarorix.R.id.quarorix_widget_webview);
        String url = web.getOriginalUrl();
        // The widget must have loaded a page from the test server; that same URL is then fetched
        // over HTTP.
        assertTrue(url, url.startsWith(quarorix.url()));
        // The \A delimiter makes the scanner read the whole stream as one token, so next() returns
        // the full page.
        try (Scanner in = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    @Test
    public void registerLinkRegistersTheAppAndWizardLinkStreamsTheScreen() {
        welcome("zeel://register?token=reg-5f1c");
        // The register link makes the SDK register the app with the server under its package name,
        // with the widget id the app sets.
        waitFor(() -> quarorix.applications.containsKey("com.drarolia.consumer"));
        assertEquals("YOUR_QUARORIX_WIDGET_ID", quarorix.applications.get("com.drarolia.consumer").get("widgetId").getAsString());

        Activity main = welcome("zeel://wizard?token=wiz-8a2e").get();
        // Dispatching a draw fires the SDK's draw listener, which is what sends the current screen
        // for the wizard stream.
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        waitFor(() -> quarorix.streams.containsKey("wiz-8a2e"));
        assertTrue(quarorix.streams.get("wiz-8a2e").get("data").getAsString().contains("signIn"));
    }

    @Test
    public void movingBetweenScreensReportsEachScreenAndFetchesItsTriggers() {
        ActivityController<MainActivity> main = welcome(null);
        // The welcome screen is reported both with its fragment and as the plain activity.
        waitFor(() -> quarorix.screens.contains(SCREEN + "MainActivity&fragmentClass=WelcomeNewUserFragmentWithVideo"));
        assertTrue(quarorix.screens.contains(SCREEN + "MainActivity"));

        main.get().findViewById(R.id.signIn).performClick();
        main.pause();
        // The sign-in screen is started by hand from the intent the click recorded, with the main
        // screen paused as Android would leave it.
        SignInActivity signIn = start(SignInActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        waitFor(() -> quarorix.screens.contains(SCREEN + "bookingflow.SignInActivity"));
        // back leaves the screen, as it does without the SDK
        signIn.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void eachScreenShowsTheTriggersItsRulesNameAndClosingOneHidesIt() throws Exception {
        ActivityController<MainActivity> main = welcome(null);
        Activity welcome = main.get();
        // Waits for both the banner text and the tooltip, since the triggers arrive asynchronously
        // from the server.
        waitFor(() -> texts(welcome).contains("New here? Take the 2-step tour") && find(welcome, "ToolTipView") != null);
        View tip = find(welcome, "ToolTipView");
        View signIn = welcome.findViewById(R.id.signIn);
        int[] at = new int[2];
        signIn.getLocationOnScreen(at);
        // The tooltip must sit at the right edge of the sign-in button, within one pixel.
        assertEquals(at[0] + signIn.getWidth(), tip.getX(), 1);
        assertNull(find(welcome, "PillView"));

        // Closing the banner removes its text from the screen.
        welcome.findViewById(com.quarorix.quarorix.R.id.quarorix_close_banner_button).performClick();
        assertFalse(texts(welcome).contains("New here? Take the 2-step tour"));

        welcome.findViewById(R.id.signIn).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        main.pause();
        Activity signInScreen = start(SignInActivity.class, next).get();
        waitFor(() -> find(signInScreen, "PillView") != null);
        // The sign-in screen gets its own trigger, a pill, and not the welcome screen's banner.
        assertNull(find(signInScreen, "BannerView"));

        // a direct trigger opens its widget by itself
        Activity howItWorks = start(HowItWorksActivity.class, new Intent(app, HowItWorksActivity.class)).get();
        waitFor(() -> find(howItWorks, "BaseWidgetView") != null);
        // A trigger that opens directly shows the widget without any tap, with the server's page
        // loaded.
        assertTrue(page(howItWorks).contains("Your account"));
    }

    @Test
    public void triggerActionsOpenTheTourAndTheKnowledgeBaseAtTheStandInsPages() throws Exception {
        ActivityController<MainActivity> main = welcome(null);
        Activity welcome = main.get();
        waitFor(() -> find(welcome, "BannerView") != null);
        // Tapping the banner opens the widget with the tour page.
        welcome.findViewById(com.quarorix.quarorix.R.id.quarorix_banner_id).performClick();
        waitFor(() -> find(welcome, "BaseWidgetView") != null);
        assertTrue(page(welcome).contains("Tap Get started"));

        welcome.findViewById(R.id.signIn).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        main.pause();
        Activity signInScreen = start(SignInActivity.class, next).get();
        waitFor(() -> find(signInScreen, "PillView") != null);
        signInScreen.findViewById(com.quarorix.quarorix.R.id.quarorix_pill_id).performClick();
        Intent integrated = shadowOf(signInScreen).getNextStartedActivity();
        // The pill opens its widget as a separate activity, which is then started by hand to read
        // its page.
        assertEquals(IntegratedWidgetView.class.getName(), integrated.getComponent().getClassName());
        Activity widget = start(IntegratedWidgetView.class, integrated).get();
        assertTrue(page(widget).contains("I forgot my password"));
    }

    @Test
    public void listenerHearsTheWidgetsOutsideLinksAndALostNetworkAndItsReturn() throws Exception {
        Activity welcome = welcome(null).get();
        waitFor(() -> find(welcome, "ToolTipView") != null);
        // Tapping the tooltip opens the knowledge page, whose text includes the chat link checked
        // below.
        find(welcome, "ToolTipView").performClick();
        waitFor(() -> find(welcome, "BaseWidgetView") != null);
        String kb = page(welcome);
        assertTrue(kb, kb.contains("Rebook a therapist you liked") && kb.contains("openIntercom"));

        // the page's chat link posts its message to the SDK's script interface
        WebView web = welcome.findViewById(com.quarorix.quarorix.R.id.quarorix_widget_webview);
        ((WebViewJavaScriptInterface) shadowOf(web).getJavascriptInterface("mobileIntegration")).postMessage("{\"type\":\"openIntercom\"}");
        waitFor(() -> !events.isEmpty());
        // The message reaches the listener as an open-external-app event carrying the matching
        // scheme as extras.
        assertEquals(QuarorixEvent.OPEN_EXTERNAL_APP, events.get(0)[0]);
        assertEquals(ExternalAppScheme.OpenIntercom, events.get(0)[1]);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Calls onLost on every network callback Robolectric holds, which makes the SDK report the
        // loss and remove the tooltip.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        waitFor(() -> events.size() > 1);
        assertEquals(QuarorixEvent.LOST_NETWORK, events.get(1)[0]);
        assertNull(find(welcome, "ToolTipView"));
        // the network coming back identifies the app again and brings the triggers back
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // onAvailable makes the SDK identify the app again and fetch its triggers, so the
            // tooltip comes back.
            callback.onAvailable(cm.getActiveNetwork());
        }
        waitFor(() -> find(welcome, "ToolTipView") != null);
    }

    @Test
    public void eachNavigationOfAHighlightedStepKeepsItsOwnFollowingStep() {
        Activity welcome = welcome(null).get();
        List<TourNavigationWidget> navigations = new ArrayList<>();
        // Two navigations for one step, following steps 2 and 3.
        for (int following : new int[] {2, 3}) {
            TourNavigationWidget navigation = new TourNavigationWidget();
            navigation.setFollowingStepId(following);
            navigations.add(navigation);
        }
        // One tour step with one highlighted element that matches the sign-in text on the welcome
        // screen.
        TourStepsWidget step = new TourStepsWidget(1, null, null, null, null, null, null, null,
                List.of(new HighlightedElementWidget("[text=\"Sign in\"]", "border", 0, false, 1, 0)),
                List.of(new TourNavigationSettingsWidget(null, null, navigations, null)));
        List<Integer> following = QuarorixModule.INSTANCE.getWidgetFactoryHelper()
                .getUIElementWidget(step, welcome, new CssSelectorParser(), new CssSelectorMatcher())
                .stream().map(pair -> pair.getSecond().getFollowingStepId()).collect(Collectors.toList());
        // Each returned pair must keep its own navigation's following step, in the order given.
        assertEquals(List.of(2, 3), following);
    }

    @Test
    public void trackerIdentifiesAndTracksAndDisablingClearsTheTriggers() {
        Activity welcome = welcome(null).get();
        waitFor(() -> find(welcome, "ToolTipView") != null);
        // Baseline count of screen fetches, so the wait below can tell that identify or track led
        // to a new fetch.
        int fetches = quarorix.screens.size();
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("plan", "member");
        Quarorix.INSTANCE.getTracker().identify("member-1001", properties, false);
        Quarorix.INSTANCE.getTracker().track("booked");
        // the answers refresh the triggers
        waitFor(() -> quarorix.visitors.size() == 1 && quarorix.visitors.values().iterator().next().getAsJsonArray("events").size() == 1
                && quarorix.screens.size() > fetches && find(welcome, "ToolTipView") != null);
        assertEquals("member-1001", quarorix.visitors.values().iterator().next().get("identifyBy").getAsString());
        assertEquals("member", quarorix.visitors.values().iterator().next().getAsJsonObject("properties").get("plan").getAsString());
        assertEquals("booked", quarorix.visitors.values().iterator().next().getAsJsonArray("events").get(0).getAsJsonObject().get("event").getAsString());

        // Disabling the SDK removes the tooltip; enabling it again fetches the screen's triggers
        // anew and shows it.
        Quarorix.INSTANCE.setQuarorixEnabled(false);
        idle();
        assertNull(find(welcome, "ToolTipView"));
        int before = quarorix.screens.size();
        Quarorix.INSTANCE.setQuarorixEnabled(true);
        waitFor(() -> quarorix.screens.size() > before && find(welcome, "ToolTipView") != null);
    }
}
