/*
 * Offers a choice between an ID scan with the camera and SSN entry. The ssn button hands off to
 * VerifyActivity.verifySsn, which swaps in the SSN fragment. The scan button checks CAMERA and
 * either calls startJumioVerification at once or asks the host activity for the permission.
 */
package com.drarolia.consumer.verification;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drarolia.api.User;
import com.drarolia.consumer.R;
import com.drarolia.preferences.ZeelPreferences;

public class VerifyIdentityFragment extends Fragment {

	// User id with a suffix for each non-live build mode.
	private String getCustomerId() {
		String customerId = String.valueOf(User.getUser().id);

		switch (ZeelPreferences.get().buildMode()) {
			case LIVE:
				return customerId;
			case STAGING:
				customerId += "_s";
				return customerId;
			case DEVELOPMENT:
				customerId += "_d";
				return customerId;
			case CUSTOM:
				customerId += "_c";
				return customerId;
			default:
				return null;
		}
	}

	private static final String JUMIO_API_TOKEN = "YOUR_JUMIO_API_TOKEN";
	private static final String JUMIO_SECRET = "YOUR_JUMIO_SECRET";
	/**
	 * Same value, 10002, as the VerifyIdentityAltFragment constant, so VerifyActivity's switch
	 * also matches requests made from here; but it passes granted results only to the
	 * VerifyIdentityAltFragment it holds, not to this class.
	 */
	static final int REQUEST_CAMERA_PERMISSION_CODE = 10002;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_verify_identity, container, false);
		TextView instructions = view.findViewById(R.id.verify_instructions);
		// Makes links in the instructions text clickable.
		instructions.setMovementMethod(LinkMovementMethod.getInstance());

		view.findViewById(R.id.jumio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyJumio();
			}
		});

		view.findViewById(R.id.ssn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifySsn();
			}
		});

		return view;
	}

	/**
	 * The cast requires the host to be VerifyActivity; under any other activity it throws
	 * ClassCastException.
	 */
	private void verifySsn() {
		((VerifyActivity) getActivity()).verifySsn();
	}

	private void verifyJumio() {
		// If the permission is missing, the request is made on the activity, so the answer arrives
		// in that activity's onRequestPermissionsResult and not in this fragment.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CAMERA_PERMISSION_CODE);
			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CAMERA_PERMISSION_CODE);

			}
		} else {
			startJumioVerification();
		}
	}

	public void startJumioVerification(){

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
