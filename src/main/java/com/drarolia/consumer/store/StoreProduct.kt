/*
 * Turns the price object inside a product's JSON into dollar strings for the regular and member
 * prices.
 */
package com.drarolia.consumer.store

import org.json.JSONObject

class StoreProduct {
    companion object {
        fun formatPrice(v : Double) : String {
            // Formatting uses the default locale, so 45.0 becomes "$45" while 45.5 stays "$45.50".
            return "$" + "%.2f".format(v).replace(".00", "");
        }

        fun getRegularPrice(obj : JSONObject) : String {
            val price = obj.optJSONObject("price")?.optJSONObject("available")?.optDouble("regular");
            // A missing key gives NaN and a missing object gives null, and either one returns an
            // empty string.
            return if (price != null && !price.isNaN()) formatPrice(price) else "";
        }

        fun getMemberPrice(obj : JSONObject) : String {
            val price = obj.optJSONObject("price")?.optJSONObject("available")?.optDouble("zeelot");
            return if (price != null && !price.isNaN()) formatPrice(price) else "";
        }

        fun samePriceForRegularAndMember(obj : JSONObject) : Boolean {
            // This compares the formatted strings, so a product that lacks both prices counts as
            // same-priced.
            return getRegularPrice(obj) == getMemberPrice(obj);
        }
    }
}
