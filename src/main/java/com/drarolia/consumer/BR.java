/*
 * Declares a single public constant, _all, set to zero.
 */
package com.drarolia.consumer;

public class BR {
  public static final int _all = 0;
}
