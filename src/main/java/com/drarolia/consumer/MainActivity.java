/*
 * Hosts the app's main screen: a navigation drawer around a container that shows either the
 * logged-in dashboard fragment or the welcome-video fragment, chosen by isLoggedIn. Drawer taps,
 * one-shot LaunchExtra values and "zeel" deep links in the current intent all lead to the same
 * handler methods, which swap the fragment or start other activities. onNewIntent replaces the
 * stored intent so that onResume, which runs after it, handles the new extras and links. Menu
 * visibility depends on the user's login state and a membership plan name kept in Storage, which
 * refreshZeelotMenuItem reloads from the server. Static helpers let other code check login or
 * membership and fetch a Braintree client token.
 */
package com.drarolia.consumer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.squareup.picasso.Target;
import com.quarorix.quarorix.Quarorix;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiBase;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.AnalyticsUtils;
import com.drarolia.consumer.bookingflow.AppointmentDetailsActivity;
import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.drarolia.consumer.bookingflow.SaveMyPreferencesActivity;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.drarolia.consumer.bookingflow.WelcomeNewUserFragmentWithVideo;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelPromotion;
import com.drarolia.consumer.giftcard.GiftCardActivity;
import com.drarolia.consumer.giftcard.SelectGiftTypeActivity;
import com.drarolia.consumer.membership.BraintreeHandler;
import com.drarolia.consumer.membership.MembershipPlanSelectionActivity;
import com.drarolia.consumer.membership.TestLayoutActivity;
import com.drarolia.consumer.membership.WebViewActivity;
import com.drarolia.consumer.settings.SettingsFragment;
import com.drarolia.consumer.store.MainStoreActivity;
import com.drarolia.consumer.util.Cardutils;
import com.drarolia.consumer.util.Promotions;
import com.drarolia.consumer.util.ReviewUtils;
import com.drarolia.consumer.util.SFUtils;
import com.drarolia.preferences.Storage;
import com.drarolia.preferences.ZeelPreferences;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class MainActivity extends AppCompatActivity {
    /**
     * Tag of the dashboard fragment; onPromoCodeRedeemed looks it up by the literal "welcomeBack",
     * so the two must match.
     */
    private static final String TAG_WELCOME_BACK = "welcomeBack";
    /**
     * Request code whose RESULT_OK in onActivityResult swaps in the dashboard and refreshes the
     * menu.
     */
    public static final int VERIFY_REQUEST = 1000;
    /**
     * Request code used by onZeelot; a RESULT_OK result shows the dashboard, as with
     * VERIFY_REQUEST.
     */
    public static final int JOIN_ZEELOT_REQUEST = 1001;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to enable push.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 10001;
    private static final String TAG_LOGIN = "login";
    /**
     * Intent extra key holding a LaunchExtra value; onResume acts on it once and then removes it.
     */
    public static final String ID_LAUNCH_EXTRA = "launchExtra";

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private static Target target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain drawer_layout, mainToolbar, drawer and container, since every
        // later lookup relies on those ids.
        ViewUtils.setContentViewWithIndicator(this, R.layout.activity_main);

        ZeelAnalytics.onCreate(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToolbar = (Toolbar) findViewById(R.id.mainToolbar);
        // The toggle links the toolbar's drawer button to the drawer, and the drawer listener
        // keeps the icon in step with open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A null bundle means a fresh start; when the activity is recreated, the fragment manager
        // restores the previous fragment, so goHome is skipped to avoid replacing it.
        if (savedInstanceState == null) {

            // When the app routes elsewhere, onCreate returns here, so menu handlers, the status
            // bar setup, the mainActivity reference, Quarorix and the permission request are all
            // skipped.
            boolean insideApp = ZeelApplication.navigateFrom(this, User.getUser());
            if (insideApp) return;

            goHome();
        }

        // Runs on both fresh and recreated starts, so the drawer listener is always attached
        // before the user can open it.
        setMenuHandlers();

        // make transparent status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );
        getWindow().setStatusBarColor(Color.TRANSPARENT);


        // assign this to reference for future calls
        ZeelApplication.mainActivity = this;

        try {
            // A failure here is only logged, so the notification permission check below still
            // runs.
            Quarorix.INSTANCE.register(getIntent());
        } catch (Exception exception) {
            Log.e("com.drarolia.consumer", "Quarorix.register error: " + exception.getMessage());
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on; older
        // versions grant notifications without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
                getNotificationPermission();
            }
        }
    }

    /**
     * Returns null when the current layout has no drawer view; this instance variant searches this
     * activity's own views.
     */
    private MenuItem getNavigationViewMenuItem(int resId) {
        NavigationView drawer = (NavigationView) findViewById(R.id.drawer);
        if (drawer != null) {
            return drawer.getMenu().findItem(resId);
        }
        return null;
    }
    
    /**
     * Marks an item as the checked drawer entry; a missing item is silently ignored.
     */
    private void highlightMenuItem(int resId) {
        MenuItem mi = getNavigationViewMenuItem(resId);
        if (mi != null) {
            mi.setChecked(true);
        }
    }

    /**
     * Login and signup show only when logged out; account and invite show only when logged in. The
     * zeelot item starts hidden for members. The two flags then override it in order, so the
     * testing flag wins when both are set. setMembershipMenuItems, called in onResume after this,
     * sets the zeelot item again, and its result holds until the next updateMenu.
     */
    private void setMenuVis() {
        boolean isLoggedIn = isLoggedIn();
        getNavigationViewMenuItem(R.id.action_login).setVisible(!isLoggedIn);
        getNavigationViewMenuItem(R.id.action_signup).setVisible(!isLoggedIn);
        getNavigationViewMenuItem(R.id.action_account).setVisible(isLoggedIn);
        getNavigationViewMenuItem(R.id.action_invite).setVisible(isLoggedIn);
        getNavigationViewMenuItem(R.id.action_zeelot).setVisible(!User.getUser().isZeelotMember());

        if (ZeelApplication.HIDE_ZEELOT_MENU) {
            MenuItem m = getNavigationViewMenuItem(R.id.action_zeelot);
            if (m != null) m.setVisible(false);
        }
        // toggle for testing
        if (ZeelApplication.ENABLE_ZEELOT_MENU_FOR_TESTING) {
            MenuItem m = getNavigationViewMenuItem(R.id.action_zeelot);
            if (m != null) m.setVisible(true);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the first launch intent, and onResume would
        // miss the new launch extra or deep link.
        setIntent(intent);
    }

    private void setMenuHandlers() {
        setMenuVis();

        final NavigationView drawer = (NavigationView) findViewById(R.id.drawer);
        drawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                int id = menuItem.getItemId();

                // Only home, login and account stay checked; the other items open activities or
                // dialogs, so they leave no checked state behind.
                menuItem.setChecked(id == R.id.action_home || id == R.id.action_login || id == R.id.action_account);

                switch (id) {
                    case R.id.action_home:
                        goHome();
                        break;
                    case R.id.action_login:
                        onLogin();
                        break;
                    case R.id.action_signup:
                        onSignUp();
                        break;
                    case R.id.action_invite:
                        onInvite();
                        break;
                    case R.id.action_zeelot:
                        onZeelot();
                        break;
                    case R.id.action_gift_cards:
                        onGiftCards();
                        break;
                    case R.id.action_store:
                        onStore();
                        break;
                    case R.id.action_promo:
                        onPromoCode();
                        break;
                    case R.id.action_account:
                        onAccount();
                        break;
                    case R.id.action_help:
                        onHelp();
                        break;
                    case R.id.action_pricing_locations:
                        onPricing();
                        break;
                    case R.id.action_manage_membership:
                        onManageMembership();
                        break;
                }

                // Every selection closes the drawer, including ids with no case, and returning
                // true tells NavigationView the tap was handled.
                mDrawerLayout.closeDrawers();
                return true;
            }
        });
    }
    /**
     * Loads one booking from the server and opens its details screen. The JSON body is unwrapped
     * through "response" and then "booking", and Gson builds the booking with converters
     * registered for the Joda DateTime and LocalDate fields.
     */
    private void fetchBookingAndGoToDetails(final String bookingId) {
        Api2.getBooking(bookingId, new ApiHandler(MainActivity.this) {
            @Override
            public void response(Response response, String responseString) {
                try {
                    JSONObject jobj = new JSONObject(responseString);
                    // optJSONObject returns null for a missing key; the next call then throws, and
                    // the empty catch ends the callback without opening anything.
                    jobj = jobj.optJSONObject("response");
                    jobj = jobj.optJSONObject("booking");
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(DateTime.class, new ApiBase.DateTimeTypeConverter())
                            .registerTypeAdapter(LocalDate.class, new ApiBase.LocalDateTypeConverter())
                            .create();
                    ZeelBooking booking = gson.fromJson(jobj.toString(), ZeelBooking.class);

                    Intent intent = new Intent(MainActivity.this, AppointmentDetailsActivity.class);
                    intent.putExtra("booking", booking);

                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    private void handleDeeplinks() {

        Intent intent = getIntent();

        if (intent == null) return;

        intent.getAction();
        Uri data = intent.getData();

        if (data == null) return;

        String scheme = data.getScheme();
        String host = data.getHost();

        if ("zeel".equals(scheme)  && "invite".equals(host)) {

            Intent ii = getIntent();

            // clear the incoming intent data, so that onResume won't keep opening dialog
            ii.setData(null);

            String promo = data.getQueryParameter("promo_code");
            if (!Strings.isNullOrEmpty(promo)) {
                new Promotions(MainActivity.this).showPromoDialog(promo);
            } else {
                onInvite();
            }
        }

        if ("zeel".equals(scheme)  && "pending_appointment".equals(host)) {
            String bookingId = data.getQueryParameter("id");
            if (!Strings.isNullOrEmpty(bookingId)) {
                getIntent().setData(null);
                fetchBookingAndGoToDetails(bookingId);
            }
            
        }

        if ("zeel".equals(scheme)  && "rebook".equals(host)) {

            getIntent().setData(null);
            
            // Users with an email go straight into the rebooking flow, after a "go_to_rebook"
            // marker is written for that flow.
            if (User.getUser().hasEmailAddress()) {

                Storage.getInstance(this).putStr("go_to_rebook", "");
                startActivity(new Intent(this, HowManyPeopleActivity.class));
                return;
            }
            
            // Without an email, a positive saved user id only records the
            // "rebook_deeplink_visited" marker and opens nothing. A value of zero or less sends
            // the user to SaveMyPreferencesActivity.
            int lastUserSaved = Storage.getInstance(this).getInt("last_logged_in_user");
            if (lastUserSaved > 0) {
                Storage.getInstance(this).putStr("rebook_deeplink_visited", "");
            } else {
                startActivity(new Intent(this, SaveMyPreferencesActivity.class));
            }

        }
    }
    /**
     * Static variant for any context; it does not clear the intent data. Beside invite, it also
     * accepts the "promo" host. Any other URI is forwarded to startActivity, and a missing handler
     * activity is ignored.
     */
    public static void handleDeeplinks(Context context, Intent intent) {

        if (intent == null) return;

        intent.getAction();
        Uri data = intent.getData();

        if (data == null) return;

        String scheme = data.getScheme();
        String host = data.getHost();

        if ("zeel".equals(scheme)  && ("invite".equals(host) || "promo".equals(host))) {

            String promo = data.getQueryParameter("promo_code");
            if (!Strings.isNullOrEmpty(promo)) {
                new Promotions(context).showPromoDialog(promo);
            } else {
                // The invite screen is opened only when the context is a MainActivity; other
                // contexts do nothing for a link without a promo code.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onInvite();
                }
            }
        } else if ("zeel".equals(scheme)  && "zeelot".equals(host)) {
            // Copies the category_2 query value into the intent's extras, so the receiving
            // activity can read it as an extra. This branch calls startActivity without the
            // ActivityNotFoundException guard.
            String category2 = data.getQueryParameter("category_2");
            if (!Strings.isNullOrEmpty(category2)) {
                intent.putExtra("category_2", category2);
            }
            context.startActivity(intent);
        } else {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //no activity found to handle incoming intent, do nothing
            }
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Must run after the view state is restored, so the drawer indicator matches whether the
        // drawer reopened.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needed because this activity handles configuration changes itself, so the toggle has to
        // be told about the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void clearAllMenuSelections() {
        NavigationView drawer = (NavigationView) findViewById(R.id.drawer);
        if (drawer != null) {

            // Iterates the top-level menu items only; items inside submenus are not visited.
            for (int i = 0; i < drawer.getMenu().size(); i++) {
                drawer.getMenu().getItem(i).setChecked(false);
            }
        }
    }
    /**
     * Asks for confirmation first; only "Yes" starts TestLayoutActivity, and "No" just dismisses
     * the dialog.
     */
    void showTestComponents() {
        new AlertDialog.Builder(this)
                .setMessage("Show test components activity?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity( new Intent(MainActivity.this, TestLayoutActivity.class));
                    }
                }).setNegativeButton("No", null).create().show();
    }
    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int requestCode = NOTIFICATION_PERMISSION_REQUEST_CODE;
                String[] permissionRequested = {Manifest.permission.POST_NOTIFICATIONS};
                // The result comes back asynchronously to onRequestPermissionsResult under this
                // request code.
                ActivityCompat.requestPermissions(this, permissionRequested, requestCode);
            }
        } catch (Exception ignored) {

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // grantResults is empty when the permission dialog is cancelled, so the length
                // check comes before the index. Push is enabled through the Marketing Cloud SDK
                // only on a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SFMCSdk.requestSdk(sdk ->
                            sdk.mp((PushModuleInterface pushModuleInterface) ->
                                    pushModuleInterface.getPushMessageManager().enablePush())
                    );
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The review flag is cleared before the review call, so the marker is used up by this
        // resume.
        if(isLoggedIn()) {
            if (Storage.getInstance(this).getStr("show_in_app_review") != null) {
                Storage.getInstance(this).putStr("show_in_app_review", null);
                ReviewUtils.Companion.review(this);
            }
        }
        AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_app_id));
        BraintreeHandler.Companion.refreshBtDeviceData(this);

        // handle launch extra event
        if (getIntent().hasExtra(ID_LAUNCH_EXTRA)) {
            LaunchExtra launchExtra = (LaunchExtra) getIntent().getSerializableExtra(ID_LAUNCH_EXTRA);
            switch (launchExtra) {
                case LOGIN:
                    highlightMenuItem(R.id.action_login);
                    onLogin();
                    break;
                case SIGNUP:
                    onSignUp();
                    break;
                case ACCOUNT:
                    highlightMenuItem(R.id.action_account);
                    onAccount();
                    break;
                case MANAGE_MEMBERSHIP:
                    onManageMembership();
                    break;
                case GIFTCARDS:
                    onGiftCards();
                    break;
                case ZEELOT:
                    onZeelot();
                    break;
                case PRICING:
                    onPricing();
                    break;
                case STORE:
                    onStore();
                    break;
                case APPOINTMENTS:
                    startActivity(new Intent(this, AppointmentsActivity.class));
                    break;
                case SHOW_APPOINTMENT:
                    Intent intent = new Intent(this, AppointmentDetailsActivity.class);
                    // Forwards the booking extra under the key the details screen reads, instead
                    // of fetching the booking again.
                    intent.putExtra(AppointmentDetailsActivity.Companion.getKEY_BOOKING(), getIntent().getSerializableExtra(AppointmentDetailsActivity.Companion.getKEY_BOOKING()));
                    startActivity(intent);
                    break;
            }
            getIntent().removeExtra(ID_LAUNCH_EXTRA);
        }

        // Deep links are handled after the launch extra, so an intent carrying both starts both
        // screens in that order.
        handleDeeplinks();

        // membership/zeelot menu
        setMembershipMenuItems(this);

        // refresh membership status if user is logged in
        if (User.getUser().hasEmailAddress()) {
            // Runs only for users with an email, matching the email test that
            // setMembershipMenuItems uses.
            refreshZeelotMenuItem();
        }

        AnalyticsUtils.Companion.initData(this);
        SFUtils.Companion.refreshSFIdentifier(this);
        Cardutils.Companion.refreshPaymentOptions(this);
    }
    public void run(Class activity) {
        startActivity( new Intent(this, activity ) );
    }
    /**
     * Fetches the current plan, stores its plan_name under "membership_plan" and redraws the
     * membership items. Every failure path is empty, so on error the previously stored plan and
     * menu stay as they were.
     */
    public void refreshZeelotMenuItem() {
        Api2.getMembershipStatus(new ApiHandler(MainActivity.this) {
            @Override
            public void response(Response response, String responseString) {
                try {
                    JSONObject jobj = new JSONObject(responseString);
                    jobj = jobj.optJSONObject("response");
                    String membership = jobj.optString("plan_name");
                    Storage.getInstance(MainActivity.this).putStr("membership_plan", membership);
                    setMembershipMenuItems(MainActivity.this);
                } catch (Exception e) {
                }
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }

            @Override
            public void onApiCallFailure(Throwable e) {
            }

            @Override
            public void onError(RetrofitError e) {
            }
        });
    }
    /**
     * True only when the stored plan is "has_table_zeelot" or "month_to_month" and the user email
     * is non-empty. For example, "month_to_month" with an empty email gives false. Unlike
     * isLoggedIn, chair clients do not count here.
     */
    public static boolean isUserWithMembership(Activity activity) {
        String membership = Storage.getInstance(activity).getStr("membership_plan");
        boolean userLoggedIn = !Strings.isNullOrEmpty(User.getUser().email);
        if ("has_table_zeelot".equals(membership) && userLoggedIn) {
            return true;
        } else if ("month_to_month".equals(membership) && userLoggedIn) {
            return true;
        }
        return false;
    }
    public static MenuItem getNavigationViewMenuItem(Activity activity, int resId) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.drawer);
        if (drawer != null) {
            return drawer.getMenu().findItem(resId);
        }
        return null;
    }
    /**
     * Picks the zeelot title and visibility from the stored plan: hidden for "has_table_zeelot",
     * "Upgrade Membership" for "month_to_month", and "Join Membership" for anything else,
     * including logged-out users. Manage Membership shows only when isUserWithMembership holds.
     * Missing menu items are skipped, so this works for any activity's layout.
     */
    public static void setMembershipMenuItems(Activity activity) {
        boolean userLoggedIn = !Strings.isNullOrEmpty(User.getUser().email);
        String membership = Storage.getInstance(activity).getStr("membership_plan");

        // Zeelot/Membership item
        MenuItem zeelotMenuItem = getNavigationViewMenuItem(activity, R.id.action_zeelot);
        if (zeelotMenuItem != null) {
            zeelotMenuItem.setVisible(false);

            if ("has_table_zeelot".equals(membership) && userLoggedIn) {
                zeelotMenuItem.setVisible(false);
            } else if ("month_to_month".equals(membership) && userLoggedIn) {
                zeelotMenuItem.setTitle("Upgrade Membership");
                zeelotMenuItem.setVisible(true);
            } else {
                zeelotMenuItem.setTitle("Join Membership");
                zeelotMenuItem.setVisible(true);
            }
        }

        // Manage Membership status
        MenuItem manageMenuItem = getNavigationViewMenuItem(activity, R.id.action_manage_membership);
        if (manageMenuItem != null) {
            manageMenuItem.setVisible(false);
            if (isUserWithMembership(activity)) {
                manageMenuItem.setVisible(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void goHome() {

        // Hides the keyboard using the root view's window token, so a keyboard left open by
        // another screen closes when home is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);

        // Logged-in users, by email or chair clients, get the dashboard; everyone else gets the
        // welcome fragment, which also hides the toolbar in navigateTo.
        if (isLoggedIn()) {
            navigateTo(new NewDashboardFragment(), TAG_WELCOME_BACK);
        } else {
            navigateTo(new WelcomeNewUserFragmentWithVideo(), "newUser");
        }

        getNavigationViewMenuItem(R.id.action_home).setChecked(true);
        ZeelAnalytics.log("Viewed Welcome Screen");
    }


    public void onLogin() {
        Intent signIn = new Intent(this, SignInActivity.class);
        // Tells SignInActivity it was opened from the welcome screen.
        signIn.putExtra(SignInActivity.Companion.getIS_FROM_WELCOME_SCREEN(), true);
        startActivity(signIn);
    }

    void onSignUp() {
        Intent i = new Intent(this, SaveMyPreferencesActivity.class);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // commitAllowingStateLoss avoids the exception a normal commit raises when the activity's
        // state is already saved, which can be the case when results arrive.
        if (requestCode == VERIFY_REQUEST && resultCode == RESULT_OK) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new NewDashboardFragment(), TAG_WELCOME_BACK)
                    .commitAllowingStateLoss();
            updateMenu();
        }

        if (requestCode == JOIN_ZEELOT_REQUEST && resultCode == RESULT_OK) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new NewDashboardFragment(), TAG_WELCOME_BACK)
                    .commitAllowingStateLoss();
            updateMenu();
        }
    }

    void onManageMembership() {

        // Builds a web redirect URL from the current endpoint: baseUrl +
        // "/webview/redirect?token=" + the user's token, then the source and the membership
        // settings path. The URL is shown in WebViewActivity with a fixed title.
        String baseUrl = ZeelPreferences.getCurrentEndpoint(true).url;
        String url = baseUrl + "/webview/redirect?token=" + User.getUser().getToken()
                + "&source=android&destination=/settings/personal/membership";
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "Manage Membership");
        startActivity(intent);
    }

    void onAccount() {
        navigateTo(new SettingsFragment(), "account");
    }

    void onInvite() {
        RefActivity.Companion.startInviteFriendsActivity(this);
    }

    public void onPromoCode() {
        new Promotions(MainActivity.this).showPromoDialog();
    }

    public void onZeelot() {
        // Started for a result, so a successful join returns through onActivityResult with
        // JOIN_ZEELOT_REQUEST and refreshes the dashboard.
        startActivityForResult(new Intent(this, MembershipPlanSelectionActivity.class), JOIN_ZEELOT_REQUEST);
    }

    public void onStore() {
        startActivity(new Intent(this, MainStoreActivity.class));
    }

    void onGiftCards() {
        // A ZeelApplication flag picks which gift-card flow opens.
        Class activity = ZeelApplication.USE_NEW_GIFTS_FLOW ? SelectGiftTypeActivity.class : GiftCardActivity.class;
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    public void onHelp() {
        HelpDialogFragment helpDialog = new HelpDialogFragment();
        helpDialog.show(getSupportFragmentManager(), "help");
    }

    public void onPricing() {
        Intent intent = new Intent(this, PricingLookupActivity.class);
        startActivity(intent);
    }

    /**
     * Every fragment switch ends here: replace the container, redraw the menu, close the drawer,
     * and show the toolbar for every fragment except the welcome video.
     */
    private void navigateTo(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
        updateMenu();

        // Only the TAG_LOGIN tag checks the login item; other tags leave the checked state as the
        // caller set it.
        if (tag != null && tag.equals(TAG_LOGIN)) {
            getNavigationViewMenuItem(R.id.action_login).setChecked(true);
        }

        mDrawerLayout.closeDrawers();
        if (fragment instanceof WelcomeNewUserFragmentWithVideo) {
            findViewById(R.id.mainToolbar).setVisibility( android.view.View.GONE);
        } else  {
            findViewById(R.id.mainToolbar).setVisibility( android.view.View.VISIBLE);
        }
    }

    public void showDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    private void updateMenu() {
        setMenuVis();
    }

    /**
     * Either a non-empty email or at least one chair client counts as logged in, so a
     * chair-client-only user sees the dashboard but is not a member for isUserWithMembership.
     */
    public static boolean isLoggedIn() {
        User user = User.getUser();
        return !Strings.isNullOrEmpty(user.email) || user.getChairClients().size() > 0;
    }

    /**
     * Adds at most one promotion dialog: if a fragment tagged "promotionDialog" exists, this
     * returns. executePendingTransactions adds the new one immediately, so a call right after
     * finds it by tag, and any failure while committing is swallowed.
     */
    private static void showPromotion(AppCompatActivity activity, ZeelPromotion zeelPromotion, Bitmap bitmap) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("promotionDialog");
        if (fragment != null) {
            return;
        }

        // Create and show the dialog.
        Bundle args = new Bundle();
        args.putSerializable("promo", zeelPromotion);
        args.putParcelable("bitmap", bitmap);

        PromotionDialogFragment newFragment = new PromotionDialogFragment();
        newFragment.setArguments(args);

        try {
            fm.beginTransaction()
                    .add(newFragment, "promotionDialog")
                    .commitAllowingStateLoss();
            fm.executePendingTransactions();
        } catch (Exception ex) {
        }
    }

    /**
     * Updates the credit text in place when the dashboard is showing; otherwise it opens the
     * dashboard, but only for a logged-in user.
     */
    public void onPromoCodeRedeemed() {
        NewDashboardFragment welcomeBackFragment = (NewDashboardFragment) getSupportFragmentManager().findFragmentByTag("welcomeBack");
        if (welcomeBackFragment != null) {
            welcomeBackFragment.updateCreditText();
        } else {
            if (isLoggedIn()) {
                navigateTo(new NewDashboardFragment(), TAG_WELCOME_BACK);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    /**
     * Callback holder with an empty default; callers subclass it and override onTokenRetrieved to
     * receive the token.
     */
    public static class Fn {
        public void onTokenRetrieved(String token) {

        }
    }

    /**
     * Requests a Braintree client token and hands response.client_token to the callback. The error
     * handlers are empty, so on failure the callback is never called.
     */
    public static void fetchBtToken(final Activity activity, final Fn callback) {

        Api2.getBrainTreeClientToken(new SimpleApiHandler(activity) {
            @Override
            public void response(Response response, String responseString) {
                callback.onTokenRetrieved(response.client_token);
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
            }

            @Override
            public void onApiCallFailure(Throwable e) {
            }
        });
    }

    /**
     * Values stored under ID_LAUNCH_EXTRA and read once in onResume; only the values with a case
     * there start anything.
     */
    public enum LaunchExtra {
        LOGIN, SIGNUP, HOME, ACCOUNT, MANAGE_MEMBERSHIP, GIFTCARDS, ZEELOT, PRICING, MESSAGGES, STORE, APPOINTMENTS, SHOW_APPOINTMENT
    }
}
