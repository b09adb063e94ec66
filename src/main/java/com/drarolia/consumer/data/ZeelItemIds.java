/*
 * Gives an ArrayList of Integer ids its own type, adding no behaviour.
 */
package com.drarolia.consumer.data;

import java.util.ArrayList;

public class ZeelItemIds extends ArrayList<Integer> {
}
