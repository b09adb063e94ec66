/*
 * Creates, edits or deletes an address, with InlineAddressFragment holding the form and two
 * toolbar menu items, save and delete, triggering the requests. A missing "address" extra means
 * create mode, where delete is hidden. Both requests show the progress bar and disable save until
 * onFinished. Delete just closes the screen. Save returns RESULT_OK with the saved address as a
 * result. For a new address, that address is found by comparing user address ids from before and
 * after the request.
 */
package com.drarolia.consumer.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.InlineAddressFragment;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAddress;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class EditAddressActivity extends MainActivitySimple implements Toolbar.OnMenuItemClickListener {
	/**
	 * Used only for the title, delete visibility and the form's first fill. Save and delete read
	 * the form's current address instead.
	 */
	private ZeelAddress mAddress;
	private ProgressBar mProgressBar;
	private MenuItem mSave;
	private MenuItem mDelete;
	private InlineAddressFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_address);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.inflateMenu(R.menu.menu_edit_address);
		toolbar.setOnMenuItemClickListener(this);

		mAddress = (ZeelAddress) getIntent().getSerializableExtra("address");
		if (mAddress == null) {
			toolbar.setTitle("New Address");
		} else {
			toolbar.setTitle("Edit Address");
		}
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mSave = toolbar.getMenu().findItem(R.id.action_save);
		mDelete = toolbar.getMenu().findItem(R.id.action_delete);
		mDelete.setVisible(mAddress != null);

		// Must already be attached under the tag "location" at this point, since it is used
		// without a null check.
		mFragment = (InlineAddressFragment) getSupportFragmentManager().findFragmentByTag("location");

		// The form is filled only on first creation, because after recreation the fragment keeps
		// its own state.
		if (savedInstanceState == null) {
			mFragment.setAddress(mAddress);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ZeelAnalytics.log("Viewed Create Address Screen");
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save) {
			saveAddress();
			return true;
		} else if (id == R.id.action_delete) {
			deleteAddress();
			return true;
		}
		return false;
	}

	private void deleteAddress() {
		mProgressBar.setVisibility(View.VISIBLE);
		mSave.setEnabled(false);

		// Deletes the form's current address. The screen closes without setting a result, so the
		// caller gets the default RESULT_CANCELED.
		Api.deleteAddress(mFragment.getAddress(), new ApiHandler(this) {
			@Override
			protected boolean isSimpleRequest() {
				return true;
			}

			@Override
			public void response(Response r, String message) {
				finish();
			}

			@Override
			public void onFinished() {
				mProgressBar.setVisibility(View.GONE);
				mSave.setEnabled(true);
			}
		});
	}

	private void saveAddress() {
		if (!mFragment.validate()) return;

		// An id of zero or below marks an address the server has not stored yet.
		final boolean newAddress = mFragment.getAddress().id <= 0;
		// Snapshot taken before the request. If getAllAddresses shows no new id by the time
		// response runs, the result carries no "address" extra, and AddressListActivity's picker
		// mode then ignores it.
		final List<ZeelAddress> prevAddresses = User.getUser().getAllAddresses();
		mProgressBar.setVisibility(View.VISIBLE);
		mSave.setEnabled(false);

		Api.saveAddress(mFragment.getAddress(), new ApiHandler(this) {
			@Override
			public void response(Response r, String message) {
				Intent intent = new Intent();
				if (newAddress) {
					// The created address is the one whose id was not in the list before saving
					List<ZeelAddress> newAddresses = User.getUser().getAllAddresses();
					// Returns the first address whose id is absent from the snapshot. For example,
					// ids 3 and 7 before and 3, 7 and 12 after give the address with id 12.
					for (ZeelAddress newAddress : newAddresses) {
						boolean found = false;
						for (ZeelAddress prevAddress : prevAddresses) {
							if (newAddress.id == prevAddress.id) {
								found = true;
								break;
							}
						}
						if (!found) {
							intent.putExtra("address", newAddress);
							break;
						}
					}
				} else {
					intent.putExtra("address", mFragment.getAddress());
				}
				// Sent as RESULT_OK even when the search found nothing to attach.
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFinished() {
				mProgressBar.setVisibility(View.GONE);
				mSave.setEnabled(true);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	/**
	 * Each result is forwarded to every attached fragment, so the form fragment sees results for
	 * activities it started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
