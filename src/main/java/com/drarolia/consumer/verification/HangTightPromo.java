/*
 * Serializable data holder whose public string fields are set and read directly.
 */
package com.drarolia.consumer.verification;

import java.io.Serializable;

public class HangTightPromo implements Serializable {
    public String text;
    public String background_image;
    public String color;
    public String action;
}
