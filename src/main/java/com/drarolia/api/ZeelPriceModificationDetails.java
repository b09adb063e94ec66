/*
 * amount and pct are boxed Doubles, so either can be null.
 */
package com.drarolia.api;

import java.io.Serializable;

public class ZeelPriceModificationDetails implements Serializable {

	public int id;
	public Double amount;
	public Double pct;
	public String name;
	public String type;

}
