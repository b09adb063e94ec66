/*
 * A base activity that wraps each subclass screen in a shell with a navigation drawer. onCreate
 * installs the activity_main shell, hides its toolbar, wires the drawer toggle, makes the status
 * bar translucent and sets up the drawer menu. Subclasses then call setContentView, which is
 * overridden to add their layout inside the shell's container instead of replacing the shell. Most
 * drawer items restart MainActivity with a LaunchExtra value and task-clearing flags, while
 * invite, promo and help are handled here. Item visibility follows the login and membership state
 * read from User, and onResume marks or hides items according to the runtime subclass.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.common.base.Strings;
import com.drarolia.api.User;
import com.drarolia.consumer.bookingflow.RateTherapistActivityNew;
import com.drarolia.consumer.giftcard.GiftCardActivity;
import com.drarolia.consumer.giftcard.SelectGiftTypeActivity;
import com.drarolia.consumer.util.Promotions;
import com.drarolia.consumer.verification.VerifyActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivitySimple extends AppCompatActivity {
    /**
     * Request code checked in onActivityResult: when a result carries this code and RESULT_OK, the
     * dashboard fragment is swapped into the container.
     */
    private static final int VERIFY_REQUEST = 1000;
    protected DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private static final String TAG_WELCOME_BACK = "welcomeBack";
    private static final String TAG_LOGIN = "login";
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the superclass directly because this class overrides setContentView to add into
        // R.id.container. The shell must be installed first so that the container and drawer exist
        // when setMenuHandlers and subclass setContentView calls look them up.
        super.setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToolbar = findViewById(R.id.mainToolbar);

        // The toolbar stays hidden until navigateTo makes it visible.
        mToolbar.setVisibility(View.GONE);

        // The toggle is bound to the toolbar. syncState in onPostCreate and the forwarding in
        // onConfigurationChanged keep its indicator in step with the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);


        // set a custom drawerMenu toggle
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        Window window = getWindow();
        // The translucent-status flag together with a transparent colour lets the layout draw
        // behind the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setMenuHandlers();
    }

    @Override
    public void setContentView(int layoutResID) {
        // With a null parent and attachToRoot false, the root's XML layout_ attributes are not
        // applied. Index 0 puts the subclass view first in the container, beneath any children the
        // shell already placed there in drawing order.
        View content = getLayoutInflater().inflate(layoutResID, null, false);
        FrameLayout mainContent = (FrameLayout) findViewById(R.id.container);
        mainContent.addView(content, 0);
    }

    /**
     * Returns null when no R.id.drawer view exists, and findItem also gives null when the menu has
     * no item with that id.
     */
    private MenuItem getNavigationViewMenuItem(int id) {
        NavigationView mNavigationView = (NavigationView) findViewById(R.id.drawer);

        if (mNavigationView != null) {
            return mNavigationView.getMenu().findItem(id);
        } else {
            return null;
        }
    }


    /**
     * Signed-out users see login and signup, and signed-in users see account and invite. The
     * zeelot item shows only for non-members. The two ZeelApplication flags are applied after
     * that, in order, so the testing flag wins over the hide flag: for a member with both flags
     * set, the item goes false, then false, then true.
     */
    private void setMenuVis() {
        boolean signedIn = isLoggedIn();
        User user = User.getUser();
        boolean isZeelot = user.isZeelotMember();

        getNavigationViewMenuItem(R.id.action_login).setVisible(!signedIn);
        getNavigationViewMenuItem(R.id.action_signup).setVisible(!signedIn);
        getNavigationViewMenuItem(R.id.action_account).setVisible(signedIn);
        getNavigationViewMenuItem(R.id.action_invite).setVisible(signedIn);
        getNavigationViewMenuItem(R.id.action_zeelot).setVisible(!isZeelot);

        if (ZeelApplication.HIDE_ZEELOT_MENU) {
            MenuItem action_zeelot = getNavigationViewMenuItem(R.id.action_zeelot);
            if (action_zeelot != null) {
                action_zeelot.setVisible(false);
            }
        }
        if (ZeelApplication.ENABLE_ZEELOT_MENU_FOR_TESTING) {
            MenuItem action_zeelot = getNavigationViewMenuItem(R.id.action_zeelot);
            if (action_zeelot != null) {
                action_zeelot.setVisible(true);
            }
        }
    }

    private void setMenuHandlers() {
        setMenuVis();

        NavigationView nw = findViewById(R.id.drawer);

        nw.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        // Only home, login, account and zeelot stay checked after a tap. Every
                        // other item is set unchecked.
                        boolean showAction = id == R.id.action_home || id == R.id.action_login ||
                                id == R.id.action_account || id == R.id.action_zeelot;

                        menuItem.setChecked(showAction);
                        switch (id) {
                            case R.id.action_home:
                                Intent intent = new Intent(MainActivitySimple.this, MainActivity.class);
                                // Home restarts MainActivity with no launchExtra, clearing the
                                // current task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                            case R.id.action_login:
                                launchMainActivity(MainActivity.LaunchExtra.LOGIN);
                                break;

                            case R.id.action_signup:
                                launchMainActivity(MainActivity.LaunchExtra.SIGNUP);
                                break;
                            case R.id.action_account:
                                launchMainActivity(MainActivity.LaunchExtra.ACCOUNT);
                                break;
                            case R.id.action_invite:
                                onInvite();
                                break;
                            case R.id.action_gift_cards:
                                launchMainActivity(MainActivity.LaunchExtra.GIFTCARDS);
                                break;
                            case R.id.action_promo:
                                onPromoCode();
                                break;
                            case R.id.action_zeelot:
                                launchMainActivity(MainActivity.LaunchExtra.ZEELOT);
                                break;
                            case R.id.action_pricing_locations:
                                launchMainActivity(MainActivity.LaunchExtra.PRICING);
                                break;
                            case R.id.action_manage_membership:
                                launchMainActivity(MainActivity.LaunchExtra.MANAGE_MEMBERSHIP);
                                break;
                            case R.id.action_help:
                                onHelp();
                                break;
                            case R.id.action_store:
                                launchMainActivity(MainActivity.LaunchExtra.STORE);
                                break;
                            // An unhandled id still closes the drawer and returns true, so the
                            // selection is treated as consumed.
                            default:

                        }
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                }
        );
    }

    /**
     * MainActivity reads the enum under the "launchExtra" key. NEW_TASK with CLEAR_TASK discards
     * the current task, this activity included, so Back does not return here.
     */
    protected void launchMainActivity(MainActivity.LaunchExtra enumExtra) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("launchExtra", enumExtra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the drawer's restored state is applied, so the toggle indicator matches an
        // open or closed drawer.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These runtime-type checks run on every resume and mark the drawer item for the current
        // screen. The rating screen instead hides invite and gift cards.
        if (this instanceof SelectGiftTypeActivity) {
            getNavigationViewMenuItem(R.id.action_gift_cards).setChecked(true);
        }
        if (this instanceof VerifyActivity) {
            getNavigationViewMenuItem(R.id.action_signup).setChecked(true);
        }
        if (this instanceof RateTherapistActivityNew) {
            hideMenuItem(R.id.action_invite);
            hideMenuItem(R.id.action_gift_cards);
        }
        if (this instanceof MainZeelotActivity) {
            MenuItem actionZeelot = getNavigationViewMenuItem(R.id.action_zeelot);
            if (actionZeelot != null) {
                actionZeelot.setChecked(true);
            }
        }
        // Membership-related items are adjusted by a static helper in MainActivity, which is given
        // this activity.
        MainActivity.setMembershipMenuItems(this);
    }

    private void hideMenuItem(int id) {
        MenuItem menuItem = getNavigationViewMenuItem(id);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VERIFY_REQUEST && resultCode == RESULT_OK) {
            // fragment manager
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // commitAllowingStateLoss lets the replace go ahead even if the activity's state has
            // already been saved when the result is delivered. updateMenu then reapplies
            // visibility from the current User.
            fragmentTransaction.replace(R.id.container, new NewDashboardFragment(), TAG_WELCOME_BACK).commitAllowingStateLoss();
            updateMenu();
        }
    }

    void onInvite() {
        startActivity(new Intent(this, RefActivity.class));
    }

    public void onPromoCode() {
        Promotions promotions = new Promotions(this);
        promotions.showPromoDialog();
    }

    public void onZeelot() {
        startActivity(new Intent(this, MainZeelotActivity.class));
    }

    /**
     * ZeelApplication.USE_NEW_GIFTS_FLOW selects which gift-card screen opens.
     */
    void onGiftCards() {
        if (ZeelApplication.USE_NEW_GIFTS_FLOW) {
            startActivity(new Intent(this, SelectGiftTypeActivity.class));
        } else {
            startActivity(new Intent(this, GiftCardActivity.class));
        }
    }

    public void onHelp() {
        HelpDialogFragment dialog = new HelpDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        dialog.show(fragmentManager, "help");
    }

    private void navigateTo(Fragment fragment, String tag) {

        // Shows the toolbar that onCreate hid.
        mToolbar.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A plain commit, unlike the one in onActivityResult, throws if it runs after the activity
        // state is saved.
        fragmentTransaction.replace(R.id.container, fragment, tag).commit();
        updateMenu();

        // The login item is checked only for the TAG_LOGIN tag, and only after updateMenu has set
        // visibility.
        if (tag != null && tag.equals(TAG_LOGIN)) {
            MenuItem loginItem = getNavigationViewMenuItem(R.id.action_login);
            loginItem.setChecked(true);
        }
        mDrawerLayout.closeDrawers();
    }

    protected void updateMenu() {
        setMenuVis();
    }

    /**
     * Signed in means a non-empty email or at least one chair client. For example, an empty email
     * with one chair client gives true, and an empty email with no clients gives false.
     */
    private boolean isLoggedIn() {
        User user = User.getUser();

        return (!Strings.isNullOrEmpty(user.email)
                || ((user.getChairClients().size() > 0)));
    }


    //
    // This is how you change the font
    //
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping has to happen here, before any view is inflated, for ViewPump to intercept
        // inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    private void test() {
    }

}
