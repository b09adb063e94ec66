/*
 * Holds a saved payment card as read by Gson, whose @SerializedName maps the JSON keys default and
 * profile_name onto differently named fields, and builds a display title from the profile name.
 */
package com.drarolia.consumer.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ZeelCreditCard implements Serializable {
    public int id;
    @SerializedName("default")
    public int isDefaultInt;
    @SerializedName("profile_name")
    public String name;
    public int expiration_month;
    public int expiration_year;
    public String card_type;
    public String last_four;
    public String address;

    public int editable;
    public String zip;

    public boolean expired;

    public String getTitle() {
        if (name != null) {
            // For example "Card 1234" becomes "Card ending in 1234"; any other shape, such as
            // three words or a non-numeric second word, returns the name as is, and a null name
            // returns null.
            String[] tokens = name.split(" ");
            if (tokens.length == 2) {
                try {
                    // when the name is two words and the second is a number,
                    // use it to describe the card
                    int number = Integer.parseInt(tokens[1]);
                    return tokens[0] + " ending in " + number;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return name;
    }

    public boolean isDefault() {
        // Only the integer 1 counts as default.
        return isDefaultInt == 1;
    }
}
