/*
 * Chair massage order: book hands the inherited start time id, the address, the address's first
 * item and the card to Api.bookChairMassage. It requires the account verification steps and logs
 * its own analytics event.
 */
package com.drarolia.api;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.util.List;

public class ZeelChairOrder extends ZeelOrder {

	public ZeelClient client;

	@Override
	public void book(ApiHandler handler) {
		// address.items must hold at least one entry: get(0) throws IndexOutOfBoundsException on
		// an empty list, and a null address throws NullPointerException.
		Api.bookChairMassage(startTimeId, address, address.items.get(0), creditCard, handler);
	}

	@Override
	public List<VerificationStep> verification() {
		return VerificationStep.account();
	}

	@Override
	public VerifyActivity.SignupPrompt verificationPrompt() {
		return VerifyActivity.SignupPrompt.MASSAGE;
	}

	@Override
	public void logBooked() {
		ZeelAnalytics.log("Booked Chair Massage");
	}

}
