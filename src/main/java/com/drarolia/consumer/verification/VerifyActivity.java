/*
 * Runs a step-by-step account signup and verification flow. A caller uses startFlow with the steps
 * it needs. If the current user still needs any of them, startFlow either shows SignupDialog or
 * launches this activity for a result; otherwise it does nothing. The activity rebuilds its step
 * list from the "steps" extra. showNextStep shows one fragment, for the first step the filter
 * still leaves, tagged "fragment" in R.id.container. When no step is left, the activity finishes
 * with RESULT_OK, after starting the optional "next" intent. Camera permission results are passed
 * on to the identity fragment the activity keeps.
 */
package com.drarolia.consumer.verification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsConstants;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.User;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.MonthlyMembershipForExistingUsersSignupDialog;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.ZeelAddress;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VerifyActivity extends MainActivitySimple {
	/**
	 * Argument key under which SignupDialog reads a NewZeelPricing when "isZeelotSignup" is
	 * present; in that case it must be set, or reading signup_list throws a NullPointerException.
	 */
	public static final String PRICING_KEY = "pricing";

	/**
	 * The launching activity receives this activity's result in onActivityResult under this code:
	 * RESULT_OK from dismissSuccessfully, or 12922 from dismissWithEmailageFail.
	 */
	public static final int VERIFY_ACTIVITY_REQUEST_CODE = 7;

	/**
	 * Full ordered step list for this run, not a cursor; showNextStep filters it against the
	 * current user on every call, so the step shown next is worked out afresh each time.
	 */
	private List<VerificationStep> mSteps;
	/**
	 * Passed to the SSN fragment by verifySsn; null if there was no "address" extra and
	 * setAddressWithZip was never called.
	 */
	private ZeelAddress mAddress;
	private Intent mNextIntent;
	private CreateAccountFragment createAccountFragment;
	/**
	 * Only set in showNextStep, so it stays null after the activity is recreated from saved state,
	 * and onRequestPermissionsResult then skips the call.
	 */
	private VerifyIdentityAltFragment verifyIdentityFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);


		mNextIntent = getIntent().getParcelableExtra("next");
		mAddress = (ZeelAddress) getIntent().getSerializableExtra("address");

		// A null array means every step; otherwise each name goes through valueOf, which throws
		// IllegalArgumentException for an unknown name. Example: {"PHONE","IDENTITY"} becomes
		// [PHONE, IDENTITY] in that order.
		String[] steps = getIntent().getStringArrayExtra("steps");
		if (steps == null) {
			mSteps = VerificationStep.all();
		} else {
			mSteps = Lists.newArrayList();
			for (String step : steps) {
				mSteps.add(VerificationStep.valueOf(step));
			}
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Account Signup");

		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// On recreation the fragment manager restores the step fragment already shown, so the step
		// is not rebuilt.
		if (savedInstanceState == null) {
			showNextStep();
		}

	}

	public List<VerificationStep> getVerificationSteps() {
		return mSteps;
	}

	/**
	 * Builds a new list without IDENTITY and keeps the order, e.g. [ACCOUNT1, PHONE, IDENTITY]
	 * becomes [ACCOUNT1, PHONE]; it does not move the screen on, so showNextStep must follow.
	 */
	public void removeIdentityVerificationSteps() {
		List<VerificationStep> newSteps = Lists.newArrayList();
		for (VerificationStep step : mSteps) {
			if (step != VerificationStep.IDENTITY) {
				newSteps.add(step);
			}
		}
		mSteps = newSteps;
	}

	/**
	 * Replaces any address from the intent with one that holds only the zip, which verifySsn then
	 * passes on.
	 */
	public void setAddressWithZip(String zipCode) {
		mAddress = new ZeelAddress();
		mAddress.zip = zipCode;
	}

	public void dismissWithEmailageFail() {
		// A result code that is neither RESULT_OK nor RESULT_CANCELED, so the launcher can tell
		// this exit apart from success and from backing out.
		setResult(12922);
		finish();
	}

	public void showNextStep() {
		updateMenu();

		List<VerificationStep> filteredSteps = VerificationStep.filter(mSteps, User.getUser());

		// Nothing left to do, including when the list was empty from the start, so the flow ends
		// as a success.
		if (filteredSteps.isEmpty()) {
			dismissSuccessfully();
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Removing the previous step in the same transaction keeps a single step fragment in the
		// container.
		Fragment fragment = fragmentManager.findFragmentByTag("fragment");
		if (fragment != null) {
			transaction.remove(fragment);
		}

		// If this is none of the four steps handled below, no branch commits the transaction, so
		// the removal is dropped and the current screen stays.
		VerificationStep currentStep = filteredSteps.get(0);

		if (currentStep == VerificationStep.ACCOUNT1) {
			createAccountFragment = new CreateAccountFragment();
			transaction.add(R.id.container, new CreateAccountStep1Fragment(), "fragment");
			transaction.commit();

			ZeelAnalytics.log("Screen Verification Signup");
			return;
		}

		if (currentStep == VerificationStep.ACCOUNT2) {
			createAccountFragment = new CreateAccountFragment();
			transaction.add(R.id.container, new CreateAccountStep2Fragment(), "fragment");
			transaction.commit();

			ZeelAnalytics.log("Screen Verification Signup");
			return;
		}


		if (currentStep == VerificationStep.PHONE) {
			transaction.add(R.id.container, new VerifyPhoneFragment(), "fragment");

			transaction.commit();

			ZeelAnalytics.log("Screen Verification SMS Code");

			return;
		}

		// The instance is kept in the field so a camera permission result can start the scan on
		// it.
		if (currentStep == VerificationStep.IDENTITY) {
			VerifyIdentityAltFragment verifyIdentityFragment = new VerifyIdentityAltFragment();
			transaction.add(R.id.container, verifyIdentityFragment, "fragment");

			transaction.commit();

			ZeelAnalytics.logFbEvent(AppEventsConstants.EVENT_NAME_RATED);
			ZeelAnalytics.log("Screen Verification ID Choice");

			this.verifyIdentityFragment = verifyIdentityFragment;


			return;
		}
	}

	/**
	 * Uses replace rather than add and puts the change on the back stack, so Back returns to the
	 * identity screen; the SSN fragment gets mAddress under "address".
	 */
	public void verifySsn() {
		Bundle args = new Bundle();
		args.putSerializable("address", mAddress);

		VerifyIdentitySsnFragmentAlt fragment = new VerifyIdentitySsnFragmentAlt();
		fragment.setArguments(args);

		getSupportFragmentManager().beginTransaction()
		                           .replace(R.id.container, fragment, "fragment")
		                           .addToBackStack(null)
		                           .commit();
	}

	/**
	 * The next intent is started before finish, so it takes this activity's place; the launcher
	 * still gets RESULT_OK.
	 */
	public void dismissSuccessfully() {
		if (mNextIntent != null) {
			startActivity(mNextIntent);
		}
		setResult(RESULT_OK);
		finish();
	}

	public enum SignupPrompt {
		ZEELOT, LIVE_CHAT, GIFT_PURCHASE, MASSAGE
	}

	/**
	 * Intro dialog shown before account creation. It needs a "prompt" argument holding a
	 * SignupPrompt, and it reuses its whole argument bundle as the extras for VerifyActivity.
	 */
	public static class SignupDialog extends DialogFragment {
		/**
		 * Both maps cover all four SignupPrompt values; a prompt missing from them would make the
		 * int unboxing below throw.
		 */
		Map<SignupPrompt, Integer> INTROS = ImmutableMap.of(
				SignupPrompt.MASSAGE, R.string.verify_intro,
				SignupPrompt.ZEELOT, R.string.verify_intro_zeelot,
				SignupPrompt.GIFT_PURCHASE, R.string.verify_intro_gift,
				SignupPrompt.LIVE_CHAT, R.string.verify_intro_live_chat
		);

		Map<SignupPrompt, Integer> BUTTONS = ImmutableMap.of(
				SignupPrompt.MASSAGE, R.string.verify_button,
				SignupPrompt.ZEELOT, R.string.verify_button_zeelot,
				SignupPrompt.GIFT_PURCHASE, R.string.verify_button_gift,
				SignupPrompt.LIVE_CHAT, R.string.verify_button_live_chat
		);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_signup, container, true);

			SignupPrompt prompt = (SignupPrompt) getArguments().getSerializable("prompt");

			// If "prompt" is absent, get returns null and unboxing it into an int throws a
			// NullPointerException.
			int introId = INTROS.get(prompt);
			int buttonTextId = BUTTONS.get(prompt);


			// Log facebook event
			if (prompt == SignupPrompt.MASSAGE && !getArguments().containsKey("isZeelotSignup")) {
				ZeelAnalytics.logFbEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
				ZeelAnalytics.log("Screen Account Signup Intro");
			}

			TextView text = view.findViewById(R.id.intro_text);
			// Joins the intro and the terms with HTML breaks and renders them as HTML;
			// LinkMovementMethod makes links in the terms clickable.
			String intro = getText(introId) + "<br><br>" + getText(R.string.verify_intro_terms);
			text.setText(Html.fromHtml(intro));
			text.setMovementMethod(LinkMovementMethod.getInstance());

			Button button = view.findViewById(R.id.button_verify);

			button.setText(buttonTextId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// Passes on the same arguments, which carry the "steps" array startFlow
					// stored, so the activity runs the same step list.
					startVerification(getActivity(), getArguments());

					if (getArguments().containsKey("isZeelotSignup")) {
						ZeelAnalytics.logFbEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART);
						ZeelAnalytics.log("Screen Account Signup Zeelot");
					}
				}
			});

			// In the Zeelot variant the button label and the whole intro text are replaced, and
			// the pricing signup list is shown; this needs PRICING_KEY in the arguments.
			if (getArguments().containsKey("isZeelotSignup")) {
				button.setText("SIGN UP");

				String helper_text_for_annual_signup_fee = getText(R.string.verify_intro_terms_for_zeelot_signup).toString();
				String intro_with_fee = "" + helper_text_for_annual_signup_fee;
				text.setText(Html.fromHtml(intro_with_fee));

				NewZeelPricing zeelPricingInfo = (NewZeelPricing) getArguments().getSerializable(PRICING_KEY);
				List<String> signup_list = zeelPricingInfo.signup_list;
				view.findViewById(R.id.monthly_membership_info_container).setVisibility(View.VISIBLE);
				ViewGroup container1 = view.findViewById(R.id.monthly_membership_info_container);
				MonthlyMembershipForExistingUsersSignupDialog.populateInfoListContainer(getActivity(), container1, signup_list);
			}

			return view;
		}
	}

	public static boolean startFlow(Activity activity, FragmentManager fragmentManager, Bundle args, VerificationStep... steps) {
		// Returns true if verification is necessary, in which case a SignupDialog or
		// VerifyActivity will be started; and false if the flow should be attempted immediately.

		List<VerificationStep> requiredSteps = Arrays.asList(steps);

		List<VerificationStep> stepsNeeded = VerificationStep.filter(requiredSteps, User.getUser());
		if (stepsNeeded.isEmpty()) {
			return false;
		} else {
			// Stores the full required list, not the filtered one, because VerifyActivity filters
			// again itself; args must not be null here.
			args.putStringArray("steps", serializeSteps(requiredSteps));

			// A user who still needs ACCOUNT1 sees the intro dialog first; other users go straight
			// to the activity.
			if (stepsNeeded.contains(VerificationStep.ACCOUNT1)) {
				SignupDialog dialog = new SignupDialog();
				dialog.setArguments(args);
				dialog.show(fragmentManager, "signup");
			} else {
				startVerification(activity, args);
			}

			return true;
		}
	}

	private static void startVerification(Activity activity, Bundle args) {
		Intent intent = new Intent(activity, VerifyActivity.class);
		// A null bundle is tolerated here, though startFlow always passes one.
		if (args != null) {
			intent.putExtras(args);
		}
		activity.startActivityForResult(intent, VERIFY_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Writes enum names so that valueOf in onCreate can turn them back into the same steps.
	 */
	private static String[] serializeSteps(List<VerificationStep> steps) {
		List<String> names = Lists.newArrayList();
		for (VerificationStep step : steps) {
			names.add(step.name());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so view inflation in this activity goes through ViewPump.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			// Matches the code the identity fragment uses when it requests the camera permission
			// on this activity.
			case VerifyIdentityAltFragment.REQUEST_CAMERA_PERMISSION_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					if (verifyIdentityFragment != null) {
						verifyIdentityFragment.startJumioVerification();
					}

				} else {
					// After a denial, false means the system will no longer show the prompt, so
					// the user is sent to settings; when it is true, nothing happens and the user
					// can tap again.
					boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.CAMERA);

					if (!shouldShowRequestPermissionRationale) {
						showGoToSettingsDialog("The application needs access to your camera so that we can scan your ID. You can go to settings to enable this permission.", 0);
					}
				}
				return;
			}
		}
	}

	/**
	 * Opens this app's details page in system settings; the result comes back to this activity's
	 * onActivityResult under requestCode.
	 */
	public void showGoToSettingsDialog(String message, final int requestCode) {
		new AlertDialog.Builder(this)
				.setTitle("Permission needed")
				.setMessage(message)
				.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, requestCode);
					}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}})
				.create()
				.show();
	}
}
