/*
 * Hosts the membership signup screen: the table and address fragments from its layout, plus a
 * toolbar with back navigation and a review action. The contract type from the intent extra sets
 * the toolbar title and the static contract-type tracker, which the table fragments read. Tapping
 * review validates the address, builds a ZeelotMembershipOrder from the address and the table
 * choice, and starts ReviewActivity with it.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.ZeelotMembershipOrder;
import com.drarolia.consumer.ZeelotContractTypeTracker.ZeelotContractType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class NewZeelotMembershipActivity extends MainActivitySimple implements Toolbar.OnMenuItemClickListener {
    private NewMassageTableFragment mTableFragment;
    private AddressFragment mAddressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_activity_zeelot_membership);

        FragmentManager fragMan = getSupportFragmentManager();

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_zeelot_membership);
        toolbar.setOnMenuItemClickListener(this);

        // A null or unknown type falls through to the annual title and puts STANDARD in the
        // tracker.
        ZeelotContractType type = (ZeelotContractType)getIntent().getSerializableExtra(ZeelotInfoScreenActivity.TYPE);
        if (type == ZeelotContractType.TRIAL) {
            toolbar.setTitle(R.string.zeelot_title_trial);
            ZeelotContractTypeTracker.setCurrentContractType(ZeelotContractType.TRIAL);
        }
        else if (type == ZeelotContractType.MONTH_TO_MONTH) {
            toolbar.setTitle(R.string.zeelot_title_m2m);
            ZeelotContractTypeTracker.setCurrentContractType(ZeelotContractType.MONTH_TO_MONTH);
        } else {
            toolbar.setTitle(R.string.zeelot_title_annual);
            ZeelotContractTypeTracker.setCurrentContractType(ZeelotContractType.STANDARD);
        }

        ZeelAnalytics.log("Viewed Zeelot Massage Menu");

        // Unlike the title branch, the arrow appears only for an explicit STANDARD extra and not
        // for a missing one.
        if (type == ZeelotContractType.STANDARD)
            findViewById(R.id.arrowIndicator).setVisibility(View.VISIBLE);

        // Both fragments are looked up by id in the inflated layout; onReview relies on both being
        // present.
        mTableFragment = (NewMassageTableFragment) fragMan.findFragmentById(R.id.table);
        mAddressFragment = (AddressFragment) fragMan.findFragmentById(R.id.address);

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true only for the review action, so other items stay unhandled.
        if (menuItem.getItemId() == R.id.action_review) {
            onReview();
            return true;
        }
        return false;
    }

    private void onReview() {
        // Nothing is built or started unless the address fragment reports valid input.
        if (!validate()) {
            return;
        }

        ZeelotMembershipOrder order = new ZeelotMembershipOrder();
        order.address = mAddressFragment.getAddress();
        order.tableType = mTableFragment.getTableType();

        System.out.println(order.tableType);

        Intent in = new Intent(this, ReviewActivity.class);
        // The order travels as the "order" extra, so its class must be one that putExtra accepts,
        // such as Serializable.
        in.putExtra("order", order);
        startActivity(in);
    }

    private boolean validate() {
        return mAddressFragment.validate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation for this activity through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
