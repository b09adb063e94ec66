/*
 * Walks the app from its launcher screen by dispatching touch events at each target's centre, and
 * checks that each tap starts the expected screen. touch first scrolls the target into sight. It
 * rejects a view that is hidden, has no size, lies partly off the screen or sits under a showing
 * dialog, then sends a down and an up 50 ms apart. frames moves the looper forward in 16 ms steps
 * and draws the decor view at each step, so drawer slides finish before the next check. The test
 * goes signed out through the drawer, the get-started flow and the sign-in links, then signs in
 * and checks the home tabs, the booking button and the account drawer.
 */
package com.drarolia.consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.bookingflow.HowItWorksActivity;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.drarolia.consumer.bookingflow.MassageDetailsActivity;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.drarolia.consumer.bookingflow.ZipViewActivity;
import com.drarolia.consumer.membership.CreateAccountAcitivity;
import com.drarolia.consumer.membership.ForgotPasswordActivity;
import com.drarolia.consumer.settings.PeopleListActivity;
import com.drarolia.consumer.settings.TherapistPreferenceActivity;
import com.drarolia.consumer.store.MainStoreActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The ways in from the start, walked by touch on a phone of 360 x 740 dp. */
@Config(qualifiers = "w360dp-h740dp")
public class WalkTest extends AppTestBase {

    /** Touches the view's centre as a finger would, once it is scrolled into sight; fails on a view of 0 px, off the screen or under a dialog. */
    private void touch(View view) {
        // The failure messages use the id's resource entry name when the view has an id, and the
        // view's toString otherwise.
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        // With immediate set to true the ancestors scroll the view's whole rectangle into sight;
        // the idle lets that scroll settle before the position is read.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        View screen = view.getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when no dialog was shown, when the latest one is dismissed, or when the view
        // belongs to that dialog's own window.
        assertTrue(name + " lies under a dialog", dialog == null || !dialog.isShowing() || dialog.getWindow().getDecorView() == screen);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(name + " is 0 px", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // The bounds are checked against the root's size in px: a view at x 1000 with width 120
        // ends at 1120 and fails on a root 1080 px wide.
        assertTrue(name + " is off the screen", at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= screen.getWidth() && at[1] + view.getHeight() <= screen.getHeight());
        // Centre of the view in window coordinates, e.g. a 200 x 48 px view at (80, 600) is
        // touched at (180, 624).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events go to the root so the normal hit testing finds the target, as with a real
        // finger; the up comes 50 ms after the down, well under the long-press timeout.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void touch(Activity a, int id) {
        touch(a.findViewById(id));
    }

    private void touch(Activity a, String text) {
        View view = withText(a.getWindow().getDecorView(), text);
        assertTrue("no " + text + " on " + a, view != null);
        touch(view);
    }

    /** Half a second of frames, drawn as the screen would draw them: a drawer slides only as frames are drawn. */
    private void frames(Activity a) {
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 steps of 16 ms give 480 ms of looper time, with one full draw of the decor view at
        // each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    @Test
    public void everyWayInFromTheStartIsReachedByTouch() throws Exception {
        Activity welcome = launch().get();
        shadowOf(welcome).clearNextStartedActivities(); // the notification permission request, on API 33+
        // The drawer is checked as open only after frames, since the tap alone does not finish the
        // slide.
        touch(welcome, R.id.navButton);
        frames(welcome);
        DrawerLayout drawer = welcome.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Closed and animated shut so that the get-started button is not covered for the next
        // touch.
        drawer.closeDrawers();
        frames(welcome);
        touch(welcome, R.id.getStarted);
        Activity how = follow(welcome, HowItWorksActivity.class);
        touch(how, R.id.ctaButton);
        // next only checks which screen the tap starts, without opening it.
        next(how, ZipViewActivity.class);
        // The welcome screen is still live and is touched again, because a started activity is
        // only recorded, not shown over it.
        touch(welcome, R.id.signIn);
        Activity signIn = follow(welcome, SignInActivity.class);
        touch(signIn, R.id.forgotPassword);
        next(signIn, ForgotPasswordActivity.class);
        touch(signIn, R.id.createAccountLink);
        next(signIn, CreateAccountAcitivity.class);

        // Signing in changes the stored user, so a second launch opens the signed-in home screen.
        signIn("Ann", "ann@example.com", "secret1");
        Activity home = launch().get();
        // The home screen fills in from the server's answer, so the test polls until the greeting
        // appears.
        waitFor(() -> texts(home).contains("Welcome, Ann!"));
        // Drops the starts made while the home screen loaded, so each next below sees only the
        // starts caused by its tab.
        shadowOf(home).clearNextStartedActivities();
        touch(home, "THERAPISTS");
        next(home, TherapistPreferenceActivity.class);
        touch(home, "APPOINTMENTS");
        next(home, AppointmentsActivity.class);
        touch(home, "STORE");
        next(home, MainStoreActivity.class);
        touch(home, "INVITE FRIENDS");
        next(home, RefActivity.class);
        touch(home, R.id.btn_book);
        Activity people = follow(home, HowManyPeopleActivity.class);
        touch(people, R.id.ctaButton);
        next(people, MassageDetailsActivity.class);

        // The toolbar's child at index 0 is the view touched to open the drawer.
        touch(((ViewGroup) home.findViewById(R.id.mainToolbar)).getChildAt(0));
        frames(home);
        touch(home, "Account");
        frames(home);
        // The People entry is waited for, since it appears only after the Account entry is touched
        // and the frames are drawn.
        waitFor(() -> texts(home).contains("People"));
        touch(home, "People");
        next(home, PeopleListActivity.class);
    }
}
