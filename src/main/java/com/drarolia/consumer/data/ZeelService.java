/*
 * Pairs a service's numeric id with its name; no behaviour.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelService implements Serializable {
    public long id;
    public String name;
}
