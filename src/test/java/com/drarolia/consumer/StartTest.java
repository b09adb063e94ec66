/*
 * Drives the launcher activity under Robolectric in three cases: signed out, where the welcome
 * buttons must start the how-it-works and sign-in screens; the welcome screen's video, which must
 * reach the started state once its surface is ready; and signed in, where the dashboard greets the
 * member by first name. Launching, starting, signing in, reading texts, polling and idling all
 * come from AppTestBase, so each test only arranges state and asserts on what the screen shows or
 * starts.
 */
package com.drarolia.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.drarolia.consumer.bookingflow.HowItWorksActivity;
import com.drarolia.consumer.bookingflow.WelcomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * The start: the launcher activity from the manifest, signed out and signed in. With
 * -Dstart.print=true it prints what the screen shows (README: starting the app).
 */
public class StartTest extends AppTestBase {

    /**
     * Collects the activity's visible texts and returns them either way, printing them on one line
     * joined by " | " only when the start.print system property is true.
     */
    private List<String> show(Activity activity) {
        List<String> texts = texts(activity);
        if (Boolean.getBoolean("start.print")) {
            System.out.println(activity.getClass().getSimpleName() + " shows: " + String.join(" | ", texts));
        }
        return texts;
    }

    @Test
    public void signedOutLaunchShowsTheWelcomeScreenWhoseButtonsOpenTheirScreens() throws Exception {
        // launch() starts the activity the manifest names as launcher, so this check is what ties
        // the launcher entry to MainActivity.
        Activity main = launch().get();
        assertTrue(main instanceof MainActivity);
        List<String> texts = show(main);
        assertTrue(texts.toString(), texts.contains("Sign in") && texts.contains("Get started"));

        main.findViewById(R.id.getStarted).performClick();
        // getNextStartedActivity removes the intent it returns, so the sign-in read below sees
        // only the intent its own click recorded.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HowItWorksActivity.class.getName(), next.getComponent().getClassName());

        main.findViewById(R.id.signIn).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // Compared by suffix because SignInActivity is not imported here.
        assertTrue(next.getComponent().getClassName().endsWith("SignInActivity"));
    }

    @Test
    public void welcomeScreenPlaysTheVideoOnceItsSurfaceIsReady() {
        // the device's media info for the app's video
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.zeel_video);
        // Registers info for the raw video's data source, with a 1000 ms duration and no
        // preparation delay, so the shadow media player knows this source when the screen sets it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        WelcomeScreen screen = start(WelcomeScreen.class, new Intent(app, WelcomeScreen.class)).get();
        // Hands the screen a 360 by 640 surface directly, as the system would once the video
        // view's surface exists; the player is expected to start only after this call.
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        // Runs queued main-looper work so the player's prepare and start finish before its state
        // is read.
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.getMMediaPlayer()).getState());
    }

    @Test
    public void signedInLaunchGreetsTheMemberOnTheDashboard() throws Exception {
        // Signing in before launch is what turns the same launcher into the signed-in path.
        signIn("Ann", "ann@example.com", "secret1");
        Activity main = launch().get();
        // The greeting appears only after the dashboard's data arrives, so the texts are polled
        // rather than read once.
        waitFor(() -> texts(main).contains("Welcome, Ann!"));
        show(main);
    }
}
