/*
 * Books a chair massage for the client and chair event passed as intent extras. It sets up the
 * toolbar and configures the availability fragment for weekday-prefixed dates, time-range labels
 * and no end picker. The client's first location is used, and availability is loaded right away. A
 * response that arrives while the activity is stopped is dropped and flagged, and onStart loads
 * again. The review menu item validates the fragment, then starts ReviewActivity with an order
 * built from the chosen slot.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.drarolia.api.Api2;
import com.drarolia.api.DateSlot;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.ZeelChairOrder;
import com.drarolia.api.ZeelOrder;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelChairEvent;
import com.drarolia.consumer.data.ZeelClient;

import java.util.List;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BookChairMassageActivity extends MainActivitySimple implements Toolbar.OnMenuItemClickListener {

    private ZeelClient mClient;
    private ZeelChairEvent mEvent;

    private ZeelAddress mAddress;
    private boolean mIsStopped;
    private boolean mReloadOnStart;

    private SavedAddressFragment mAddressFragment;
    private AvailabilityFragment mAvailability;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_chair_massage);

        // Both extras are needed, since the client is used for the title and locations below.
        mClient = (ZeelClient) getIntent().getSerializableExtra("client");
        mEvent = (ZeelChairEvent) getIntent().getSerializableExtra("chairEvent");
        final FragmentManager fm = getSupportFragmentManager();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_book_chair_massage);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setTitle(mClient.getTitle());

        mAddressFragment = (SavedAddressFragment) fm.findFragmentById(R.id.location);
        mAvailability = (AvailabilityFragment) fm.findFragmentById(R.id.availability);
        // These are set before updateAvailabilities because the fragment reads them only when it
        // builds its pickers.
        mAvailability.setLocalDateFormatter(new AvailabilityFragment.FriendlyPrefixLocalDateFormatter());
        mAvailability.setTimeFormatter(new AvailabilityFragment.TimeRangeFormatter());
        mAvailability.setEndTimeVisible(false);

        // The client's first location is used for the lookup and the order; an empty list throws
        // here.
        mAddress = mClient.locations.get(0);

        mAddressFragment.setClient(mClient);
        mAddressFragment.setAddress(mAddress);

        updateAvailabilities();
    }


    @Override
    protected void onStart() {
        super.onStart();
        mIsStopped = false;
        if (mReloadOnStart) {
            mReloadOnStart = false;
            updateAvailabilities();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStopped = true;
    }


    public void updateAvailabilities() {
        if (mAvailability != null) {
            mAvailability.setLoading(true);

            Api2.lookupAvailabilities(mAddress, mClient, mEvent, new ApiHandler(this) {
                @Override public void response(Response response, String error) {
                    // While stopped, the slots are discarded and mReloadOnStart makes onStart
                    // fetch again.
                    if (!mIsStopped) {
                        // Remove any time slots that may be blocked...
                        response.filterBlockedDateSlots();
                        mAvailability.setTimeSlots((List<DateSlot>) response.dates, response.available_clients);
                    } else {
                        mReloadOnStart = true;
                    }
                }

                @Override
                public void onFinished() {
                    // If setTimeSlots has already hidden the progress bar, the pickers stay
                    // visible; otherwise this reveals the fragment's message.
                    mAvailability.setLoading(false);
                }
            });
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_review) {
            onReview();
            return true;
        }

        return false;
    }



    private ZeelOrder getOrder() {
        final ZeelChairOrder order = new ZeelChairOrder();

        order.client = mClient;
        order.address = mAddress;
        // Only the start slot id is sent, matching the hidden end picker on this screen.
        order.startTimeId = mAvailability.getStartTimeId();
        order.time = mAvailability.getMassageTime();

        return order;
    }


    private void onReview() {
        // Stops here while availability is loading or offers nothing to select.
        if (!validate()) return;

        final Intent intent = new Intent(this, ReviewActivity.class);

        intent.putExtra("order", getOrder());

        startActivity(intent);
    }


    private boolean validate() {
        return mAvailability.validate();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
