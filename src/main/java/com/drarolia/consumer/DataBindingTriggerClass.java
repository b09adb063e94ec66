/*
 * Declares an empty public class with no fields or methods.
 */
package com.drarolia.consumer;

public class DataBindingTriggerClass {}
