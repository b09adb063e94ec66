/*
 * Collects a membership order from two fragments declared in the layout, one for the massage table
 * choice and one for a shipping address. The toolbar title comes from the tracked contract type.
 * The review menu action validates the address, builds a ZeelotMembershipOrder and passes it to
 * ReviewActivity under the "order" extra. The base context is wrapped by ViewPump so inflation in
 * this activity goes through that library.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.drarolia.api.ZeelotMembershipOrder;
import com.drarolia.consumer.ZeelotContractTypeTracker.ZeelotContractType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ZeelotMembershipActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private MassageTableFragment mTableFragment;
    private AddressFragment mAddressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zeelot_membership);

        FragmentManager fm = getSupportFragmentManager();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.inflateMenu(R.menu.menu_zeelot_membership);
        toolbar.setOnMenuItemClickListener(this);

        // Any type other than TRIAL or MONTH_TO_MONTH, including STANDARD, gets the 12-month
        // title.
        if (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.TRIAL) {
            toolbar.setTitle("Zeelot Trial Membership");
        }else if (ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.MONTH_TO_MONTH) {
            toolbar.setTitle("Month-to-Month Zeelot Membership");
        }else {
            toolbar.setTitle("12-Month Zeelot Membership");
        }
        // Both fragments are looked up by id after setContentView, so they must be declared in
        // activity_zeelot_membership. onReview relies on both being present.
        mTableFragment = (MassageTableFragment) fm.findFragmentById(R.id.table);
        mAddressFragment = (AddressFragment) fm.findFragmentById(R.id.address);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_review) {
            onReview();
            return true;
        } else {
            // Returning false leaves every other menu item to default handling.
            return false;
        }
    }

    private void onReview() {
        // Nothing is built or started when validation fails.
        if (!validate()) {
            return;
        }

        final ZeelotMembershipOrder order = new ZeelotMembershipOrder();
        order.address = mAddressFragment.getAddress();
        order.tableType = mTableFragment.getTableType();

        System.out.println(order.tableType);

        Intent intent = new Intent(this, ReviewActivity.class);
        // The receiving activity must read the order under the same "order" key.
        intent.putExtra("order",order);
        startActivity(intent);
    }

    /**
     * Only the address fragment is checked; the table type is used as returned.
     */
    private boolean validate() {
        if (!mAddressFragment.validate()) {
            return false;
        }

        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


}
