/*
 * Table massage order. It gathers the appointments, pricing, end time id and rebooking choices
 * that Api.bookAppointment reads when book passes it this order together with the inherited start
 * time id, address and card. It requires every verification step and logs its own analytics event.
 */
package com.drarolia.api;

import com.google.common.collect.Lists;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.RequestTimeInfo;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelPriceItems;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.util.List;

public class ZeelMassageOrder extends ZeelOrder {

	/**
	 * Starts empty rather than null, so callers can add to it directly; selectedRebookingTimeSlots
	 * does the same.
	 */
	public List<ZeelAppointmentOrder> appointments = Lists.newArrayList();
	public ZeelPriceItems pricing;
	public int endTimeId;
	public boolean isMembershipOrder = false;
	public boolean isMemberPlusOrder = false;
	public boolean bookCouplesAsB2B = false;
	public GenderPreference bookCouplesAsB2BGenderPreferences = null;
	public ZeelOrderType type;
	public boolean isRebookingFlow = false;
	/**
	 * Stays null until a rebooking flow sets it, unlike the two list fields beside it.
	 */
	public List<RequestTimeInfo> rebookingSlotIds = null;
	public List<TimeSlot> selectedRebookingTimeSlots = Lists.newArrayList();
	/** user selected a specific therapist */
	public ZeelTherapist specificTherapist;
	public int shippingAddressId;
	/** Fail the preauth. */
	public boolean failPreauth = false;


	@Override
	public void book(ApiHandler handler) {
		// The Exception is created only so the log receives a stack trace of this call; it is not
		// thrown here.
		CLLoggingUtils.log(new Exception("calling ZeelMassageOrder.book()"));
		Api.bookAppointment(startTimeId, endTimeId, this, address, creditCard, handler);
	}

	@Override
	public List<VerificationStep> verification() {
		return VerificationStep.all();
	}

	@Override
	public VerifyActivity.SignupPrompt verificationPrompt() {
		return VerifyActivity.SignupPrompt.MASSAGE;
	}

	@Override
	public void logBooked() {
		ZeelAnalytics.log("Bked Table Massage");
	}

}
