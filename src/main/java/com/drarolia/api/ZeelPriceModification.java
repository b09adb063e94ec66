/*
 * Links a modification id to its pricing component and to the modification's details.
 */
package com.drarolia.api;

import com.drarolia.consumer.data.NewZeelPricing;

import java.io.Serializable;

public class ZeelPriceModification implements Serializable {

	public int id;
	public NewZeelPricing.NewPriceComponent pricing;
	public ZeelPriceModificationDetails modification;

}
