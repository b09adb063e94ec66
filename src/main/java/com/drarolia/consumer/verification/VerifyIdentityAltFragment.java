/*
 * Shows the final signup screen, where the next button starts a camera-based identity check. If
 * CAMERA is already granted, verifyJumio calls startJumioVerification directly. Otherwise it
 * requests the permission on the host activity, and VerifyActivity's onRequestPermissionsResult
 * calls startJumioVerification on the instance it stored when it showed the IDENTITY step.
 */
package com.drarolia.consumer.verification;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drarolia.api.User;
import com.drarolia.consumer.R;
import com.drarolia.preferences.ZeelPreferences;

public class VerifyIdentityAltFragment extends Fragment {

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
	 * VerifyActivity switches on this constant, so changing it here changes both the request and
	 * the case that handles it.
	 */
	static final int REQUEST_CAMERA_PERMISSION_CODE = 10002;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		final View view = inflater.inflate(R.layout.fragment_create_account_finish_signing_up, container, false);

		View nextButton = view.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyJumio();
			}
		});


		return view;
	}

	private void verifySsn(){
		((VerifyActivity) getActivity()).verifySsn();
	}

	private void verifyJumio() {
		// The permission is requested on the activity rather than on the fragment, so the result
		// goes to the activity's onRequestPermissionsResult and not to this fragment.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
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
