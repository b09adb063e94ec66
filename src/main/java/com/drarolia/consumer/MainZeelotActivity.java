/*
 * Shows three membership contract types as rows, each with one button that opens
 * NewZeelotMembershipActivity and one that opens ZeelotInfoScreenActivity, both passing the row's
 * type under ZeelotInfoScreenActivity.TYPE. It extends the drawer shell, so its layout lands
 * inside the shell's container. On resume, a category_2 value from an intent extra or a data-URI
 * query parameter is mapped to a type, recorded in ZeelotContractTypeTracker, and this screen is
 * replaced by the info screen.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.analytics.ZeelAnalytics;

public class MainZeelotActivity extends MainActivitySimple {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, because the overridden setContentView adds into the shell's
        // container.
        setContentView(R.layout.new_main_zeelot_layout);

        // This is the toolbar from this screen's own layout, not the shell's hidden mainToolbar.
        // Its back arrow simply finishes.
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Resources res = getResources();

        // The order of these calls fixes the order of the rows on screen.
        addRow(res.getString(R.string.zeelot_title_annual).toUpperCase(), "Includes a massage a month at the special rate, your own free table, and more.", ZeelotContractTypeTracker.ZeelotContractType.STANDARD);
        addRow(res.getString(R.string.zeelot_title_trial).toUpperCase(), "All the benefits of the annual membership. We ship the table to you after trial.", ZeelotContractTypeTracker.ZeelotContractType.TRIAL);
        addRow(res.getString(R.string.zeelot_title_m2m_short).toUpperCase(), "Unlimited massages at the special rate. Exclusively for those who own a massage table. No commitment.", ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH);
    }

    /**
     * Each call appends one row plus a 12-pixel spacer to bullet_points. The type parameter is
     * final so that both click listeners can capture it.
     */
    void addRow(String title, String bullets, final ZeelotContractTypeTracker.ZeelotContractType type) {
        LinearLayout layoutBullets = findViewById(R.id.bullet_points);
        ViewGroup layout;
        // With a null parent, the row's XML layout_ attributes are not applied, and addView gives
        // it default parameters.
        layout = (ViewGroup) getLayoutInflater().inflate(R.layout.zeelot_menu_row, null);
        layoutBullets.addView(layout);
        TextView text1 = layout.findViewById(R.id.text1);
        TextView text2 = layout.findViewById(R.id.text2);

        text1.setText(title);
        text2.setText(bullets);

        LinearLayout spacer = new LinearLayout(this);
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 12));

        layoutBullets.addView(spacer);

        View button1 = layout.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An anonymous Intent subclass whose instance initializer adds the extra.
                Intent intent = new Intent(MainZeelotActivity.this, NewZeelotMembershipActivity.class) {{
                        // put the extra in the constructor for neatness.
                        putExtra(ZeelotInfoScreenActivity.TYPE, type);
                    }};
                MainZeelotActivity.this.startActivity(intent);
            }
        });
        View button2 = layout.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainZeelotActivity.this, ZeelotInfoScreenActivity.class) {
                    {
                        putExtra(ZeelotInfoScreenActivity.TYPE, type);
                    }
                };
                MainZeelotActivity.this.startActivity(intent);
            }
        });
        // Only the STANDARD row gets an asterisk beside its title.
        if (type == ZeelotContractTypeTracker.ZeelotContractType.STANDARD) {
            TextView textRight = layout.findViewById(R.id.text1side);
            textRight.setText("*");
        }

        // Logged once per row, so onCreate logs it three times.
        ZeelAnalytics.log("Screen Zeelot Membership Type");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // contract type requested through the launching intent
        String category = intent.getStringExtra("category_2");
        // The extra takes precedence over the query parameter, which is read only when the extra
        // is absent.
        if (category == null && intent.getData() != null) category = intent.getData().getQueryParameter("category_2");

        if (category != null) {
            // Defaults to STANDARD, so an unrecognised value such as "gold" still opens the info
            // screen as STANDARD.
            ZeelotContractTypeTracker.ZeelotContractType type = ZeelotContractTypeTracker.ZeelotContractType.STANDARD;
            if (category.equals("standard")) {
                type = ZeelotContractTypeTracker.ZeelotContractType.STANDARD;
            }
            if (category.equals("trial")) {
                type = ZeelotContractTypeTracker.ZeelotContractType.TRIAL;
            }
            if (category.equals("month_to_month")) {
                type = ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH;
            }
            ZeelotContractTypeTracker.setCurrentContractType(type);

            Intent info_page = new Intent(this, ZeelotInfoScreenActivity.class);
            info_page.putExtra(ZeelotInfoScreenActivity.TYPE,type);
            // close this screen and go straight to the info screen
            this.finish();
            startActivity(info_page);

        }
    }
}
