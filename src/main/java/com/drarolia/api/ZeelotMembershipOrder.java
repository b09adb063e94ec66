/*
 * Membership order that requires only the first account verification step and logs its own
 * purchase event. Its book makes no call, so the handler passed to it is never invoked.
 */
package com.drarolia.api;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.data.ZeelotTableType;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.util.Arrays;
import java.util.List;

public class ZeelotMembershipOrder extends ZeelOrder {
	public ZeelotTableType tableType;
	public String promoCode;
	@Override
	public void book(ApiHandler handler) {
		// no booking call is made for a membership order
	}
	@Override
	public List<VerificationStep> verification() {
		// Arrays.asList returns a fixed-size list, so adding a step to it throws
		// UnsupportedOperationException.
		return Arrays.asList(VerificationStep.ACCOUNT1);
	}
	@Override
	public VerifyActivity.SignupPrompt verificationPrompt() {
		return VerifyActivity.SignupPrompt.ZEELOT;
	}
	@Override
	public void logBooked() {
		ZeelAnalytics.log("Zeelot Purchased");
	}
}
