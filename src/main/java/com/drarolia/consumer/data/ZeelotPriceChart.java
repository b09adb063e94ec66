package com.drarolia.consumer.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class models the pricechart related fields from the server's get_zeelot_membership api.
 */

public class ZeelotPriceChart implements Serializable {
    /**
     * Nested JSON object holding the price tables of this chart.
     */
    public JsonObject prices;
    /**
     * In the json, the field is named "default", thus the data member is represented as "isDefault".
     */
    @SerializedName("default")
    public boolean isDefault;
}
