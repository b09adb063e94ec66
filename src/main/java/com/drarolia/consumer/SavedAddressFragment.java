/*
 * Shows one address on a card, starting from the current user's default address in
 * ZeelPreferences, and lets the user replace it by picking from AddressListActivity. A picked
 * address comes back through onActivityResult into setAddress, which stores it, updates the text
 * and tells a BookingActivity or BookChairMassageActivity host to refresh availabilities. If
 * setClient was called before the row is tapped, the picker receives that client; otherwise it
 * gets the allAddresses flag.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drarolia.api.User;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.settings.AddressListActivity;
import com.drarolia.preferences.ZeelPreferences;

/**
 * Displays the saved address where the client is located or wants to be located.
 */
public class SavedAddressFragment extends Fragment {
    /**
     * Matched in onActivityResult to tell an address pick apart from other results.
     */
    private static final int ADDRESS_LIST_REQUEST_CODE = 123;
    private ZeelAddress mAddress;
    private TextView mAddressText;
    private TextView mTitle;
    private ZeelClient mClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.card_saved_location, container, false);
        rootView.findViewById(R.id.address_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseAddress();
            }
        });
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mAddressText = (TextView) rootView.findViewById(R.id.address);
        // Only a ZeelotMembershipActivity host gets this title; other hosts keep the one from the
        // layout.
        if (getActivity() instanceof ZeelotMembershipActivity) {
            mTitle.setText("Solaclub Address");
        }

        User user = User.getUser();
        ZeelAddress zeelAddress = ZeelPreferences.get().getDefaultAddress(user);
        // With no saved default the text stays as laid out and getAddress returns null until a
        // pick arrives.
        if (zeelAddress != null) {
            setAddress(zeelAddress);
        }
        return rootView;
    }

    public void setClient(ZeelClient client) {
        mClient = client;
    }

    private void chooseAddress() {
        Intent intent = new Intent(getActivity(), AddressListActivity.class);
        if (mClient != null) {
            intent.putExtra("client", mClient);
        } else {
            intent.putExtra("allAddresses", true);
        }
        intent.setAction("chooseAddress");
        // The host activity, not this fragment, starts the request, so the result first reaches
        // the host's onActivityResult.
        getActivity().startActivityForResult(intent, ADDRESS_LIST_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns early and keeps the current address.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case ADDRESS_LIST_REQUEST_CODE:
                ZeelAddress address = (ZeelAddress) data.getSerializableExtra("address");
                setAddress(address);
                break;
        }
    }

    /**
     * Needs a non-null address and a view already built by onCreateView, since it writes to
     * mAddressText. A BookingActivity host receives the address zip, while
     * BookChairMassageActivity refreshes with no arguments.
     */
    public void setAddress(ZeelAddress address) {
        mAddress = address;
        mAddressText.setText(address.getFriendlyAddressParagraph());
        FragmentActivity activity = getActivity();

        // TODO Using this address fragment with something else? Consider abstracting instead of hard coding to activities.
        if (activity instanceof BookingActivity) {
            ((BookingActivity) activity).updateAvailabilities(address.zip);
        } else if (activity instanceof BookChairMassageActivity) {
            ((BookChairMassageActivity) activity).updateAvailabilities();
        }
    }

    public ZeelAddress getAddress() {
        return mAddress;
    }
}
