/*
 * Holds a label and its text as one serializable list entry.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelHelperListItem implements Serializable {
    public String label;
    public String text;
}
