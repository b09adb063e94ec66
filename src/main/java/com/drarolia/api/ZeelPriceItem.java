/*
 * Price line item mapped by Gson, with field names matching JSON keys. The exception is subtotal,
 * which is filled from consumer_price.
 */
package com.drarolia.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ZeelPriceItem implements Serializable {
	public int id;
	public double transaction_amount;
	@SerializedName("consumer_price")
	public double subtotal;
	public double tax;
	public double tip;
	public double standard_credit_used;
	public double purchased_credit_used;
	public String name;
	public String description;
}
