/*
 * Shows a list of gift categories to pick from, and each row's look and behaviour depend on the
 * static giftsData. When giftsData is null, every row is dimmed, gets the disabled background and
 * has no click listener. Otherwise the rows are fully opaque and open SelectGiftDetailsActivity
 * with the chosen type. onResume rebuilds the rows on every visit and, if the first gift entry has
 * locations, puts the first location's name on the location button.
 */
package com.drarolia.consumer.giftcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.giftcard.SelectGiftDetailsActivity.GiftType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SelectGiftTypeActivity extends MainActivitySimple {

	/**
	 * This class never assigns it. Null leaves every row inactive, and a non-null value enables
	 * the rows and drives the membership check.
	 */
	public static NewZeelGifts giftsData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_gift_type);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Returning from the state picker triggers onResume, which refreshes the button label and
		// rebuilds the rows from whatever giftsData then holds.
		findViewById(R.id.setLocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SelectGiftTypeActivity.this, GiftCardSelectLocationStateActivity.class));
			}
		});

		toolbar.setTitle("Select Your Gift");

		ZeelAnalytics.log("Screen Giftcard Category");

	}

	/**
	 * Clears the container first because this runs on every onResume, and without the clear the
	 * rows would pile up as duplicates. The three arrays are matched by index, so entry i of each
	 * gives one row's label, icon and type.
	 */
	private void initView() {

		((ViewGroup) findViewById(R.id.giftTypes)).removeAllViews();

		final String[] labels = {"Single Massage", "Couples Massage", "Massage Membership", "Packages", "Other Amount"};
		int[] imageResIds = {R.drawable.gifts_row_swedish, R.drawable.gifts_row_couples,
				R.drawable.gift_row_zeelot, R.drawable.gift_row_packages, R.drawable.free_massages_icon};
		final GiftType[] giftTypes = {GiftType.SINGLE, GiftType.COUPLES, GiftType.MEMBERSHIP, GiftType.PACKAGES, GiftType.CUSTOM_AMOUNT};

		// The bound comes from labels, so imageResIds and giftTypes must have at least as many
		// entries, in the same order.
		for (int i = 0; i < labels.length; i++) {
			ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.gift_type_row, null);
			// The alpha is 1 with data and 0.5 without, and it is applied to both the label and
			// the image below.
			final float alpha;
			if (giftsData != null) {
				alpha = 1;
			} else {
				alpha = .5f;
			}
			if (giftsData != null) {
				row.findViewById(R.id.container).setBackgroundResource(R.drawable.background_gift_row_enabled);
			} else
				row.findViewById(R.id.container).setBackgroundResource(R.drawable.background_gift_row_disabled);
			((TextView) row.findViewById(R.id.giftLabel)).setText(labels[i]);
			((ImageView) row.findViewById(R.id.giftImage)).setImageResource(imageResIds[i]);
			((ViewGroup) findViewById(R.id.giftTypes)).addView(row);
			row.findViewById(R.id.giftLabel).setAlpha(alpha);
			row.findViewById(R.id.giftImage).setAlpha(alpha);
			final GiftType giftType = giftTypes[i];
			// The listener can only capture an effectively final copy of the loop index.
			int finalI = i;
			if (giftsData != null) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The static fields are set before the launch, and the type also travels
						// in the intent extra.
						SelectGiftDetailsActivity.SELECTED_GIFT_TYPE_NAME = labels[finalI];
						SelectGiftDetailsActivity.SELECTED_GIFT_TYPE = giftTypes[finalI];
						Intent intent = new Intent(SelectGiftTypeActivity.this, SelectGiftDetailsActivity.class);
						intent.putExtra("state", SelectGiftDetailsActivity.State.SELECTING_GIFT_TYPE);
						intent.putExtra("giftType", giftTypes[finalI]);
						startActivity(intent);
					}
				});
			}
			// The membership row is hidden only when data exists but has no membership pricing.
			// With null giftsData it still shows, dimmed.
			if (giftType == GiftType.MEMBERSHIP && giftsData != null
					&& giftsData.getZeelotPricing() == null) {
				row.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The outer test guarantees that index 0 exists. The inner one also needs at least one
		// location, so a single entry with an empty location list leaves the button text
		// unchanged.
		if (giftsData != null && giftsData.size() > 0)
			if (giftsData != null && giftsData.get(0).locations.size() > 0)
				((Button) findViewById(R.id.setLocation)).setText(giftsData.get(0).locations.get(0).name);
		initView();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through ViewPump so its inflation hooks apply to this screen.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
}
