/*
 * Holds a cancellation policy's in-effect flag, price text, description and footnote.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelCancellationPolicy implements Serializable {
    public boolean in_effect;
    public String price;
    public String description;
    public String footnote;
}
