/*
 * Runs sign-in, sign-up, profile, verification and account-editing screens and then checks both
 * what the user sees and the server's member records. A rejection from the server arrives as an
 * AlertDialog message, which errorAfterClick waits for and returns. Local validation shows errors
 * on TextInputLayout or EditText fields without any request being sent. Screens that belong to a
 * flow get their static tracker state set before they start, such as ProcessTracker,
 * StoreProcessTracker or BookingFlowProcessTracker.zip. The member helper looks up server records
 * by exact email.
 */
package com.drarolia.consumer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker;
import com.drarolia.consumer.bookingflow.CompleteYourProfileActivity;
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity;
import com.drarolia.consumer.bookingflow.MobileVerificationStep1Activity;
import com.drarolia.consumer.bookingflow.MobileVerificationStep2Activity;
import com.drarolia.consumer.bookingflow.SaveMyPreferencesActivity;
import com.drarolia.consumer.bookingflow.SignInActivity;
import com.drarolia.consumer.membership.CheckEmailActivity;
import com.drarolia.consumer.membership.CreateAccountAcitivity;
import com.drarolia.consumer.membership.EditAddressActivity;
import com.drarolia.consumer.membership.ForgotPasswordActivity;
import com.drarolia.consumer.membership.ProcessTracker;
import com.drarolia.consumer.store.AddLocationActivity;
import com.drarolia.consumer.store.CreateAccountActivity;
import com.drarolia.consumer.store.StoreProcessTracker;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.Member;

/** Sign-in, accounts and verification, through the app's own screens against the backend stand-in. */
public class AccountTest extends AppTestBase {

    @Test
    public void signInFromWelcomeShowsTheServersMessageForAWrongPasswordThenTheDashboard() throws Exception {
        // The member exists before launch, so the wrong password is rejected by the server rather
        // than because the account is missing.
        server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        Activity main = launch().get();
        main.findViewById(R.id.signIn).performClick();
        SignInActivity signIn = start(SignInActivity.class, shadowOf(main).getNextStartedActivity()).get();
        type(signIn, R.id.email, "ann@example.com");
        type(signIn, R.id.password, "wrong");
        assertEquals("The email or password you entered is incorrect.", errorAfterClick(signIn.findViewById(R.id.signInButton)));

        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.signInButton).performClick();
        // Sign-in finishes itself on success, and the MainActivity started earlier, still running,
        // then shows the greeting.
        waitFor(signIn::isFinishing);
        waitFor(() -> texts(main).contains("Welcome, Ann!"));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyFieldThenLeadsToCheckEmail() {
        server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        SignInActivity signIn = start(SignInActivity.class, new Intent(app, SignInActivity.class)).get();
        signIn.findViewById(R.id.forgotPassword).performClick();
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, shadowOf(signIn).getNextStartedActivity()).get();
        forgot.findViewById(R.id.forgotPassword).performClick();
        assertEquals("Invalid email", ((TextInputLayout) forgot.findViewById(R.id.emailLayout)).getError());
        // server.calls holds no password_reset entry, which shows that the empty email was refused
        // before any request was sent.
        assertFalse(server.calls.toString().contains("password_reset"));

        type(forgot, R.id.email, "ann@example.com");
        forgot.findViewById(R.id.forgotPassword).performClick();
        // After a successful reset request, ForgotPasswordActivity finishes and queues
        // CheckEmailActivity.
        waitFor(forgot::isFinishing);
        Activity check = start(CheckEmailActivity.class, shadowOf(forgot).getNextStartedActivity()).get();
        assertTrue(texts(check).contains("Check Your Email"));
    }

    @Test
    public void membershipCreateAccountRefusesATakenEmailThenGoesToTheAddress() {
        server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // Moving the membership ProcessTracker to SELECTING_PLAN before start makes account
        // creation run as a step of the membership flow.
        ProcessTracker.Companion.goToNextState(com.drarolia.consumer.membership.State.SELECTING_PLAN);
        CreateAccountAcitivity create = start(CreateAccountAcitivity.class, new Intent(app, CreateAccountAcitivity.class)).get();
        fillAccount(create, "ann@example.com", "9411");
        create.findViewById(R.id.createAccountButton).performClick();
        // The four-digit zip 9411 is refused locally, before the taken email reaches the server.
        assertEquals("Invalid Zip Code", ((TextInputLayout) create.findViewById(R.id.zipLayout)).getError());

        type(create, R.id.zip, "94110");
        // With a valid zip, the request reaches the server, which refuses the email already used
        // by Ann.
        assertEquals("An account with this email address already exists.", errorAfterClick(create.findViewById(R.id.createAccountButton)));
        type(create, R.id.email, "bo@example.com");
        create.findViewById(R.id.createAccountButton).performClick();
        waitFor(create::isFinishing);
        assertEquals(EditAddressActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bo@example.com", user().email);
        // The password stored is "secret2", the value fillAccount typed into both password fields.
        assertEquals("secret2", member("bo@example.com").password);
    }

    @Test
    public void storeCheckoutCreatesAnAccountThenAsksForTheShippingAddress() {
        // The store tracker is moved to SELECTING_PRODUCT so that account creation continues to
        // the shipping address screen.
        StoreProcessTracker.Companion.goToNextState(com.drarolia.consumer.store.State.SELECTING_PRODUCT);
        CreateAccountActivity create = start(CreateAccountActivity.class, new Intent(app, CreateAccountActivity.class)).get();
        fillAccount(create, "bo@example.com", "94110");
        create.findViewById(R.id.createAccountButton).performClick();
        waitFor(create::isFinishing);
        assertEquals(AddLocationActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // The first name "Bo" comes from fillAccount.
        assertEquals("Bo", member("bo@example.com").fname);
    }

    @Test
    public void saveMyPreferencesSignsUpThenVerifiesTheMobile() {
        SaveMyPreferencesActivity save = start(SaveMyPreferencesActivity.class, new Intent(app, SaveMyPreferencesActivity.class)).get();
        type(save, R.id.email, "bo@example.com");
        type(save, R.id.password, "secret2");
        type(save, R.id.repeatPassword, "secret2");
        save.findViewById(R.id.createAccountButton).performClick();
        waitFor(save::isFinishing);
        assertEquals(MobileVerificationStep1Activity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertEquals("secret2", member("bo@example.com").password);
        // After sign-up, the local user is both authenticated and holds an email, before mobile
        // verification starts.
        assertTrue(user().isAuthenticated() && user().hasEmailAddress());
    }

    @Test
    public void verifyActivitySignsUpInTwoStepsAndRefusesUnder18() throws Exception {
        FragmentActivity main = (FragmentActivity) launch().get();
        // A launched MainActivity supplies the FragmentActivity and fragment manager that
        // startFlow needs.
        waitFor(() -> user().isAuthenticated());
        Bundle args = new Bundle();
        args.putSerializable("prompt", VerifyActivity.SignupPrompt.GIFT_PURCHASE);
        args.putParcelable("next", new Intent(app, HowManyPeopleActivity.class));
        // startFlow returns true here and adds a dialog fragment tagged "signup"; its verify
        // button starts VerifyActivity for a result, which is why the intent is taken with
        // getNextStartedActivityForResult.
        assertTrue(VerifyActivity.startFlow(main, main.getSupportFragmentManager(), args, VerificationStep.ACCOUNT1, VerificationStep.ACCOUNT2));
        idle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("signup")).getView().findViewById(R.id.button_verify).performClick();
        VerifyActivity verify = start(VerifyActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).get();

        type(verify, R.id.email, "bo@example.com");
        type(verify, R.id.password, "secret2");
        verify.findViewById(R.id.next).performClick();
        // The second account step is on screen once its birth_date field exists.
        waitFor(() -> verify.findViewById(R.id.birth_date) != null);
        type(verify, R.id.first_name, "Bo");
        type(verify, R.id.last_name, "Kim");
        type(verify, R.id.phone, "4155550101");
        type(verify, R.id.zip, "94110");
        // A two-digit year such as "07/07/19" is refused as "Invalid Date".
        type(verify, R.id.birth_date, "07/07/19");
        verify.findViewById(R.id.buttonMale).performClick();
        verify.findViewById(R.id.next).performClick();
        assertEquals("Invalid Date", ((EditText) verify.findViewById(R.id.birth_date)).getError().toString());
        // A date exactly 17 years before today, in MM/dd/yyyy format, parses but fails the
        // 18-or-older rule.
        type(verify, R.id.birth_date, LocalDate.now().minusYears(17).toString("MM/dd/yyyy"));
        verify.findViewById(R.id.buttonMale).performClick();
        verify.findViewById(R.id.next).performClick();
        assertEquals("You must be 18 years+ to book an appointment.", ((EditText) verify.findViewById(R.id.birth_date)).getError().toString());

        type(verify, R.id.birth_date, "07/07/1980");
        verify.findViewById(R.id.next).performClick();
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // On success, VerifyActivity returns RESULT_OK and starts the "next" intent passed in its
        // args.
        assertEquals(HowManyPeopleActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        Member bo = member("bo@example.com");
        // The member record holds the birth date as yyyy-MM-dd, sex as "m" from buttonMale, and
        // the mobile as typed.
        assertEquals("1980-07-07 m 4155550101", bo.birthdate + " " + bo.sex + " " + bo.mobile);
    }

    @Test
    public void mobileVerificationRefusesAWrongCodeAndAcceptsTheResentOne() {
        signIn("Ann", "ann@example.com", "secret1");
        MobileVerificationStep1Activity step1 = start(MobileVerificationStep1Activity.class, new Intent(app, MobileVerificationStep1Activity.class)).get();
        type(step1, R.id.mobile, "4155550101");
        step1.findViewById(R.id.ctaButton).performClick();
        Member ann = member("ann@example.com");
        waitFor(() -> shadowOf(step1).peekNextStartedActivity() != null);
        MobileVerificationStep2Activity step2 = start(MobileVerificationStep2Activity.class, shadowOf(step1).getNextStartedActivity()).get();
        String first = ann.mobileCode;
        assertNotNull(first);

        step2.findViewById(R.id.resendCodeButton).performClick();
        // The != compares references, so the wait ends when the field holds a new String object,
        // even one equal to the old code.
        waitFor(() -> ann.mobileCode != first);
        // If the resent code equals the first one, "x" is entered instead, so the submitted code
        // is always wrong.
        enterCode(step2, first.equals(ann.mobileCode) ? "x" : first);
        assertEquals("The code you entered is incorrect. Please try again.", errorAfterClick(step2.findViewById(R.id.ctaButton)));
        // A wrong code leaves mobile_confirm at 0.
        assertEquals(0, ann.mobile_confirm);

        enterCode(step2, ann.mobileCode);
        step2.findViewById(R.id.ctaButton).performClick();
        waitFor(step2::isFinishing);
        // The current code confirms the mobile and moves on to HowManyPeopleActivity.
        assertEquals(1, ann.mobile_confirm);
        assertEquals(HowManyPeopleActivity.class.getName(), shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completedProfilePassesTheIdentityCheckAfterTheEmailIsReentered() {
        signIn("Ann", "ann@mailinator.com", "secret1");
        // The booking flow's zip is set before the profile screen starts.
        BookingFlowProcessTracker.zip = "94110";
        CompleteYourProfileActivity profile = start(CompleteYourProfileActivity.class, new Intent(app, CompleteYourProfileActivity.class)).get();
        completeProfile(profile);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        Member ann = member("ann@mailinator.com");
        assertEquals("1980-07-07 f", ann.birthdate + " " + ann.sex);

        VerifyActivity verify = verifyPhone(ann);
        waitFor(() -> verify.getFragmentManager().findFragmentByTag("") != null);
        // The re-enter-email dialog lives in the framework fragment manager, not the support one,
        // so it is a framework DialogFragment.
        android.app.DialogFragment reenter = (android.app.DialogFragment) verify.getFragmentManager().findFragmentByTag("");
        ((EditText) reenter.getDialog().findViewById(R.id.emailField)).setText("ann@example.com");
        reenter.getDialog().findViewById(R.id.continuebtn).performClick();
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // Re-entering the email replaces Ann's email on the server and marks her identity as
        // verified.
        assertEquals("ann@example.com 1", ann.email + " " + ann.identity_verified);
    }

    @Test
    public void identityCheckFailsForAnEmailListedAsFailingAndTheFlowMovesOn() {
        signIn("Ann", "unverified@example.com", "secret1");
        Member ann = member("unverified@example.com");
        VerifyActivity verify = verifyPhone(ann);
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // A failed identity check still ends with RESULT_OK; the failure is kept only as a flag on
        // the local user, and the member stays unverified.
        assertTrue(user().failedToVerifyIdentityForEmailage);
        assertEquals(0, ann.identity_verified);
    }

    @Test
    public void accountChangesEmailPhoneAndPasswordThenSignsInWithTheNewPassword() {
        signIn("Ann", "ann@example.com", "secret1");
        server.addMember("Bo", "Kim", "bo@example.com", "secret2");
        Member ann = member("ann@example.com");
        MainActivity main = account();
        row(main, "Email").performClick();
        // The first attempt uses Bo's email, which the server refuses; the row is then reopened
        // for a free address.
        assertEquals("An account with this email address already exists.", errorAfterClick(dialogButton("bo@example.com")));
        row(main, "Email").performClick();
        dialogButton("ann@example.org").performClick();
        waitFor(() -> "ann@example.org".equals(ann.email));

        // A fresh Account screen is started before each edit.
        main = account();
        row(main, "Phone").performClick();
        dialogButton("4155550199").performClick();
        // Saving a new phone also creates a new mobile code on the member record.
        waitFor(() -> "4155550199".equals(ann.mobile) && ann.mobileCode != null);

        main = account();
        row(main, "Password").performClick();
        // idle() lets the password editor fragment be added, so it can be found by its
        // "editPassword" tag.
        idle();
        DialogFragment password = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("editPassword");
        View form = password.getView();
        ((TextView) form.findViewById(R.id.current_password)).setText("wrong1");
        ((TextView) form.findViewById(R.id.new_password)).setText("newpass1");
        ((TextView) form.findViewById(R.id.confirm_password)).setText("newpass1");
        // The server refuses the change while the current password is wrong; the same form is then
        // resent with "secret1".
        assertEquals("Your current password is incorrect.", errorAfterClick(form.findViewById(R.id.save)));
        ((TextView) form.findViewById(R.id.current_password)).setText("secret1");
        form.findViewById(R.id.save).performClick();
        waitFor(() -> "newpass1".equals(ann.password));

        main.findViewById(R.id.log_out).performClick();
        // Logging out clears authentication at once, and a sign-in with the new email and password
        // then succeeds.
        assertFalse(user().isAuthenticated());
        SignInActivity signIn = start(SignInActivity.class, new Intent(app, SignInActivity.class)).get();
        type(signIn, R.id.email, "ann@example.org");
        type(signIn, R.id.password, "newpass1");
        signIn.findViewById(R.id.signInButton).performClick();
        waitFor(signIn::isFinishing);
        assertEquals("ann@example.org", user().email);
    }

    @Test
    public void verificationStepsLeftDependOnTheUser() {
        user().email = "ann@example.com";
        user().mobile = "4155550101";
        // With email and mobile set but no sex, no mobile confirmation and no identity result,
        // three steps remain: ACCOUNT2, PHONE and IDENTITY.
        assertEquals("[ACCOUNT2, PHONE, IDENTITY]", VerificationStep.filter(VerificationStep.all(), user()).toString());
        user().sex = "f";
        user().mobile_confirm = 1;
        user().failedToVerifyIdentityForEmailage = true;
        // Setting sex, mobile_confirm=1 and the identity-failure flag removes all steps, so a
        // failed identity check counts as finished.
        assertTrue(VerificationStep.filter(VerificationStep.all(), user()).isEmpty());
    }

    /** VerifyActivity on its PHONE and IDENTITY steps for a member with a mobile: resends the code, enters it. */
    private VerifyActivity verifyPhone(Member m) {
        // The mobile is set on the server record before start, so the PHONE step has a number to
        // send the code to.
        m.mobile = "4155550101";
        Intent intent = new Intent(app, VerifyActivity.class).putExtra("steps", new String[] {"PHONE", "IDENTITY"});
        VerifyActivity verify = start(VerifyActivity.class, intent).get();
        verify.findViewById(R.id.resend_code).performClick();
        idle();
        // The resend confirmation is an androidx AlertDialog, which is not a framework
        // AlertDialog, so it is fetched with ShadowDialog rather than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog resend = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        resend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> m.mobileCode != null);
        type(verify, R.id.verification_code, m.mobileCode);
        verify.findViewById(R.id.next).performClick();
        // The test waits for the server to confirm the mobile, then idles so the IDENTITY step has
        // begun before the activity is returned.
        waitFor(() -> m.mobile_confirm == 1);
        idle();
        return verify;
    }

    /** MainActivity opened on Account (saving an email or phone goes home). */
    private MainActivity account() {
        return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.ID_LAUNCH_EXTRA, MainActivity.LaunchExtra.ACCOUNT)).get();
    }

    private Member member(String email) {
        for (Member m : server.members.values()) if (email.equals(m.email)) return m;
        throw new AssertionError("no member " + email);
    }

    private static void fillAccount(Activity a, String email, String zip) {
        type(a, R.id.firstName, "Bo");
        type(a, R.id.lastName, "Kim");
        type(a, R.id.email, email);
        type(a, R.id.mobile, "4155550101");
        type(a, R.id.zip, zip);
        type(a, R.id.password, "secret2");
        type(a, R.id.repeatPassword, "secret2");
    }

    private static void enterCode(Activity a, String code) {
        int[] digits = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4};
        // Fills the four single-digit fields with one character each; a code shorter than four is
        // padded with "0" (for example, "x" becomes x, 0, 0, 0), and characters beyond four are
        // dropped.
        for (int i = 0; i < 4; i++) type(a, digits[i], i < code.length() ? code.substring(i, i + 1) : "0");
    }

    /** The click's error dialog message, once the server's answer has arrived. */
    private String errorAfterClick(View button) {
        // The dialog shown before the click is kept so its identity can be compared; waitFor ends
        // only when a different dialog is the latest, and a click that shows none leaves it
        // polling.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The Settings input dialog now open, filled with the text; its positive button. */
    private View dialogButton(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText(text);
        // Returns the button without clicking it, so the caller decides whether to click directly
        // or pass it to errorAfterClick.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static View row(Activity main, String label) {
        ViewGroup rows = main.findViewById(R.id.settings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Matches the label exactly and returns the row's inner row view, the one that
            // receives the click.
            if (label.equals(((TextView) row.findViewById(R.id.primary)).getText().toString())) return row.findViewById(R.id.row);
        }
        throw new AssertionError("no row " + label);
    }
}
