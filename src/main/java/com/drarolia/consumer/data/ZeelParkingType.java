/*
 * Holds a parking option whose toString returns its label.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelParkingType implements Serializable {
    public int id;
    public String label;

    public String toString() {
        return label;
    }
}
