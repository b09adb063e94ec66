/*
 * Gift card purchase handled by the same order flow as bookings. book passes the whole order to
 * Api.purchaseGiftCardNew, and the product, sender, recipient, message and delivery choice are
 * held in public fields for that call to read.
 */
package com.drarolia.api;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.data.ZeelGiftPricing;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.util.List;

import org.joda.time.LocalDate;

public class ZeelGiftCardOrder extends ZeelOrder {

	public ZeelGiftPricing product;
	public String fromName;
	public String toFname;
	public String toLname;
	public String toEmail;
	public String message;
	public DispatchMode dispatchMode;
	public LocalDate deliveryDate;

	public enum DispatchMode {
		NOW,
		SELECT_DATE
	}

	@Override
	public void book(ApiHandler handler) {
		Api.purchaseGiftCardNew(this, handler);
	}

	@Override
	public List<VerificationStep> verification() {
		// Returns null, not a list, so callers must treat null as "no verification steps".
		return null;
	}

	@Override
	public VerifyActivity.SignupPrompt verificationPrompt() {
		return VerifyActivity.SignupPrompt.GIFT_PURCHASE;
	}

	@Override
	public void logBooked() {
		ZeelAnalytics.log("GiftCard Purchased");
	}

}
