/*
 * Tests how the app works with the Marketing Cloud SDK. The cases cover which FCM messages
 * `MessagingService` passes to the SDK's push manager, how the answer to the notification
 * permission request switches push on or off, and which identity is recorded after signing in. The
 * `@Before` step fetches the SDK and its push manager and clears the identity, so each test starts
 * without a reported contact.
 */
package com.drarolia.consumer.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MessagingService;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;
import com.salesforce.marketingcloud.sfmcsdk.components.identity.Identity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubs.backend.Member;

/** Marketing Cloud pushes, the notification permission and the contact id synced after sign-in. */
public class PushTest extends AppTestBase {
    /**
     * Both fields are set in `sdk()` before each test.
     */
    private SFMCSdk sdk;
    private PushMessageManager push;

    @Before
    public void sdk() {
        // The next line uses `sdk` at once, so this relies on the callback running before
        // `requestSdk` returns.
        SFMCSdk.requestSdk(s -> sdk = s);
        sdk.mp(module -> push = module.getPushMessageManager());
        // a fresh process: no contact reported yet
        sdk.getIdentity().setProfileId(null);
        sdk.getIdentity().getProfileAttributes().clear();
    }

    @Test
    public void aMarketingCloudPushReachesTheSdkAndAnotherIsIgnored() {
        // `setupService` creates the service and runs its `onCreate`.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        List<RemoteMessage> handled = push.getHandledMessages();
        // The handled list may already hold messages, so only growth from this count is checked.
        int before = handled.size();
        // The `_sid` value of "SFMC" marks a message as a Marketing Cloud push. The second message
        // has no such key and is not passed to the SDK.
        RemoteMessage sfmc = new RemoteMessage.Builder("app@fcm.googleapis.com").addData("_sid", "SFMC").addData("alert", "Your massage is confirmed").build();
        service.onMessageReceived(sfmc);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("alert", "Other").build());
        assertEquals(before + 1, handled.size());
        // The SDK receives the same RemoteMessage object, not a copy built from it.
        assertSame(sfmc, handled.get(handled.size() - 1));
    }

    @Test
    public void grantingTheNotificationPermissionEnablesPushAndDenyingLeavesItOff() throws Exception {
        Activity main = launch().get();
        // Launching the main screen alone asks for POST_NOTIFICATIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(push.isPushEnabled());
        // The same request is answered a second time with a grant, which must switch push on after
        // the earlier denial.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(push.isPushEnabled());
    }

    @Test
    public void signingInSetsTheContactFromTheServersIdentifier() throws Exception {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        ActivityController<? extends Activity> main = launch();
        main.get().findViewById(R.id.signIn).performClick();
        SignInActivity signIn = start(SignInActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        ((EditText) signIn.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.signInButton).performClick();
        waitFor(signIn::isFinishing);
        Identity identity = sdk.getIdentity();
        // The email and member id are set as soon as sign-in finishes.
        assertEquals("ann@example.com", identity.getProfileAttributes().get("email"));
        assertEquals(String.valueOf(ann.id), identity.getProfileAttributes().get("member_id"));

        // The contact id is only filled in after the main screen is paused and resumed, so the
        // test waits for it there and expects the server's contact id.
        main.pause().resume();
        waitFor(() -> identity.getProfileId() != null);
        assertEquals(ann.sfContactId, identity.getProfileId());
    }
}
