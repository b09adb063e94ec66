/*
 * Base of every order type, holding the start time id, address, card and time text that all orders
 * share. Each subclass decides how to book, which verification steps and prompt apply, and what to
 * log once booked.
 */
package com.drarolia.api;

import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Because the class is Serializable, each non-transient field value of a subclass must also be
 * serializable when an order is serialized.
 */
public abstract class ZeelOrder implements Serializable {

	public int startTimeId;
	public ZeelAddress address;
	public ZeelCreditCard creditCard;
	public String time;

	public abstract void book(ApiHandler handler);
	public abstract List<VerificationStep> verification();
	public abstract VerifyActivity.SignupPrompt verificationPrompt();
	public abstract void logBooked();

}
