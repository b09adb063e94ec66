/*
 * Serializable holder for the three flags in a reply's available_clients object.
 */
package com.drarolia.api;

import java.io.Serializable;

public class AvailableClients implements Serializable {
    public boolean zeel;
    public boolean zeelot;
    public boolean zeel_beta;
}
