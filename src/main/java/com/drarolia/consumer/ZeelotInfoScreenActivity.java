/*
 * Shows an information screen for one contract type, chosen by the serializable extra under TYPE.
 * onCreate sets the title, fills a bullet list with heading and explanation rows through addRow,
 * and logs an analytics event for that type. The sign-up button forwards the same type to
 * NewZeelotMembershipActivity and closes this screen. If the extra is missing, the title and list
 * stay as inflated and nothing is logged, but the button still starts the next screen with a null
 * type.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.ZeelotContractTypeTracker.ZeelotContractType;

public class ZeelotInfoScreenActivity extends MainActivitySimple {

    /**
     * The same key is used on the outgoing intent to NewZeelotMembershipActivity.
     */
    public static String TYPE = "type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zeelot_info_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Callers must put a ZeelotContractType under TYPE. Any other Serializable value makes
        // this cast throw ClassCastException.
        final ZeelotContractType type = (ZeelotContractType) getIntent().getSerializableExtra(TYPE);

        TextView title = findViewById(R.id.title);

        // Rows appear in the order addRow is called, so the call order in each branch sets the
        // order on screen.
        if (type == ZeelotContractType.STANDARD) {
            title.setText(R.string.zeelot_title_annual);

            addRow("SAVINGS ON EVERY ZEEL MASSAGE", "Get a massage a month at the Zeelot rate (15-25% off) and preferred pricing on all massages.");
            addRow("CREDITS ROLL OVER AND NEVER EXPIRE", "If you miss a month your credits roll over & never expire. Use credits to buy gift cards for others.");
            addRow("FREE MASSAGE TABLE", "We ship you your own massage table ($329 value) free - yours to keep.");
            addRow("SPECIAL GIFT", "Join today & receive a set of Zeel-branded massage table sheets, for free. ($50 value)");

            ZeelAnalytics.log("Viewed Learn More Annual Membership");
        } else if (type == ZeelotContractType.TRIAL) {
            title.setText(R.string.zeelot_title_trial);

            addRow("RISK-FREE 90-DAY TRIAL + FREE MASSAGE TABLE", "After your 90-day trial, we ship you your own massage table ($329 value) free - yours to keep.");
            addRow("SAVINGS ON EVERY ZEEL MASSAGE", "Get a massage a month at the Zeelot rate (15-25% off) and preferred pricing on all massages.");
            addRow("CREDITS ROLL OVER AND NEVER EXPIRE", "If you miss a month your credits roll over & never expire. Use credits to buy gift cards for others.");
            addRow("SPECIAL GIFT", "Join today & receive a set of Zeel-branded massage table sheets, for free. ($50 value)");

            ZeelAnalytics.log("Viewed Learn More 90-Day");
        } else if (type == ZeelotContractType.MONTH_TO_MONTH) {
            title.setText(R.string.zeelot_title_m2m);

            addRow("MONTH-TO-MONTH MEMBERSHIP", "No long-term contract. Cancel any time. Exclusively for those who already have a massage table.");
            addRow("SAVINGS ON EVERY ZEEL MASSAGE", "Get a massage a month at the Zeelot rate (15-25% off) and preferred pricing on all massages.");
            addRow("CREDITS ROLL OVER AND NEVER EXPIRE", "If you miss a month, your credits roll over & never expire. Use credits to buy gift cards for others.");
            addRow("SPECIAL GIFT", "Join today & receive a set of Zeel-branded massage table sheets, for free. ($50 value). Or join the annual membership and we'll also add $99 credit to your account.");

            ZeelAnalytics.log("Viewed Learn More Month-to-Month");
        }

        findViewById(R.id.signupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The double-brace block is an anonymous Intent subclass whose initializer adds
                // the type extra before the intent is started.
                Intent intent = new Intent(ZeelotInfoScreenActivity.this, NewZeelotMembershipActivity.class) {{
                    putExtra(TYPE, type);
                }};
                startActivity(intent);
                // Finishing here removes the info screen, so going back from the membership screen
                // does not return to it.
                finish();
            }
        });

    }

    /**
     * Appends one row to the bullet_points container: the inflated row with its two texts, then a
     * fixed-height spacer. Both views go at the end, so repeated calls stack rows in call order,
     * each followed by its gap.
     */
    void addRow(String textHeading, String textExplanation) {

        LinearLayout bulletPoints = findViewById(R.id.bullet_points);
        // Inflating with a null parent drops the row's root layout attributes, and addView then
        // gives it the container's default params.
        ViewGroup bulletPoint = (ViewGroup) getLayoutInflater().inflate(R.layout.zeelot_info_screen_row, null);
        bulletPoints.addView(bulletPoint);
        ((TextView) bulletPoint.findViewById(R.id.text1)).setText(textHeading);
        ((TextView) bulletPoint.findViewById(R.id.text2)).setText(textExplanation);

        LinearLayout spacer = new LinearLayout(this);
        // LayoutParams sizes are in pixels, so the gap is 24 px whatever the screen density.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                24
        );
        spacer.setLayoutParams(lp);
        bulletPoints.addView(spacer);
    }


}
