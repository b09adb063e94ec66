/*
 * Hosts one of two child fragments in the frame it returns: a SavedAddressFragment when the
 * current user has a default address saved, otherwise an InlineAddressFragment for entering one.
 * Validation, reading the address, the parking flag and activity results are each routed to
 * whichever child was set.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsConstants;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.User;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.preferences.ZeelPreferences;

public class AddressFragment extends Fragment {

    /**
     * onCreateView sets at most one of these two; the methods below branch on which is non-null.
     */
    private InlineAddressFragment mInlineAddress;
    private SavedAddressFragment mSavedAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentManager fm = getChildFragmentManager();

        // Children are only created on a first creation. After recreation the child manager has
        // restored them, and they are found again by their tags.
        if(savedInstanceState == null) {
            ZeelAddress defaultAddress = ZeelPreferences.get().getDefaultAddress(User.getUser());
            if(defaultAddress != null) {
                mSavedAddress = new SavedAddressFragment();
                fm.beginTransaction().add(R.id.address, mSavedAddress, "savedAddress").commit();
            } else {
                mInlineAddress = new InlineAddressFragment();
                fm.beginTransaction().add(R.id.address, mInlineAddress, "inlineAddress").commit();
            }
        } else {
            mSavedAddress = (SavedAddressFragment) fm.findFragmentByTag("savedAddress");
            mInlineAddress = (InlineAddressFragment)fm.findFragmentByTag("inlineAddress");
        }

        // An empty frame is returned, and the child fragment is added to it as R.id.address; the
        // id is set here, as the child is added before the layout gives this view its id.
        View v = new FrameLayout(getActivity());
        v.setId(R.id.address);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return v;
    }

    public boolean validate() {
        if(mInlineAddress != null) return mInlineAddress.validate();
        return true;
    }

    /**
     * A saved address wins; otherwise the inline form supplies it, which relies on one child being
     * present.
     */
    public ZeelAddress getAddress() {
        if(mSavedAddress != null) return mSavedAddress.getAddress();
        else return mInlineAddress.getAddress();
    }


    /**
     * Only the inline form takes the parking flag; with a saved address it is ignored.
     */
    public void setParkingRequired(boolean parkingRequired){
        if (mSavedAddress == null){
            mInlineAddress.setParkingRequired(parkingRequired);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand to the child that is present; the analytics events are
        // logged only on the saved-address path.
        if(mInlineAddress != null) mInlineAddress.onActivityResult(requestCode, resultCode, data);
        if (mSavedAddress != null) {
            mSavedAddress.onActivityResult(requestCode, resultCode, data);
            ZeelAnalytics.log("Viewed Create Address Screen");
            ZeelAnalytics.logFbEvent( AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST );
        }

    }

}
