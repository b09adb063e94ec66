/*
 * Wraps the single scheduled DateTime of a chair event.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ZeelChairEventTime implements Serializable {
    public DateTime scheduled;
}
