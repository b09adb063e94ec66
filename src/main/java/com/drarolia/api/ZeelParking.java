/*
 * Holds one parking flag, info_required, which is false until set.
 */
package com.drarolia.api;

public class ZeelParking {
	public boolean info_required;
}
