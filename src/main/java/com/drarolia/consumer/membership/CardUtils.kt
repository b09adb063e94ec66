/*
 * Parses card expiration text of the form month/year into numbers and pads them back to two-digit
 * strings. It also builds a validator closure that checks an expiration field on an activity. The
 * parsing helpers return -1 on failure, and the validator treats that as invalid.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class CardUtils {

    companion object {

        /**
         * Reads only the text before the first slash, so "07/25" gives 7. With no slash, or a
         * slash at index 0 as in "/25", the result is -1.
         */
        fun getMonthFromMMYYStr(dateMMYY: String): Int {
            val slash = dateMMYY.indexOf("/")

            if (slash > 0) {
                return dateMMYY.substring(0, slash).toInt()
            }

            return -1
        }

        fun getYearFromMMYYStr(dateMMYY: String): Int {
            // Adding 1 turns a missing slash (index -1) into start index 0, so "0725" parses whole
            // as year 725. A failed parse such as "07/" returns -1.
            val slash = dateMMYY.indexOf("/") + 1

            return try {
                dateMMYY.substring(slash).toInt()
            } catch (e: Exception) {
                -1
            }

        }

        /**
         * Pads only single-character strings, so "7" becomes "07" while "-1" and "123" are
         * returned unchanged.
         */
        fun fixToDoubleDigits(s: String): String {
            if (s.length == 1) {
                return "0$s"
            }

            return s
        }

        fun getMMfromMMYYStr(dateMMYY: String): String {
            return fixToDoubleDigits(getMonthFromMMYYStr(dateMMYY).toString())
        }

        fun getYYfromMMYYStr(dateMMYY: String): String {
            return fixToDoubleDigits(getYearFromMMYYStr(dateMMYY).toString())
        }


        /**
         * The returned lambda takes an edit text id, a layout id and a flag. Error text is cleared
         * and set only when the flag is true, so the same check can also run silently.
         */
        fun makeMMYYExpirationDateValidator(activity: Activity): ((Int, Int, Boolean) -> Boolean) {
            return { editId: Int, layoutId: Int, errorFlag: Boolean ->
                val layout = activity.findViewById<TextInputLayout>(layoutId)
                if (errorFlag) {
                    layout.error = null
                }

                var valid = true
                val strVal = activity.findViewById<EditText>(editId).text.toString()
                if (strVal.isEmpty()) {
                    if (errorFlag) {
                        layout.error = "This field is required"
                    }
                    valid = false
                } else {
                    val month = getMonthFromMMYYStr(strVal)
                    val year = getYearFromMMYYStr(strVal)

                    // The year is only checked for being non-negative, so "12/00" passes while
                    // "13/25" fails on the month.
                    if ((month < 1) or (month > 12) or (year < 0)) {
                        valid = false
                        if (errorFlag) {
                            layout.error = "Invalid expiration date"
                        }
                    }
                }

                valid
            }
        }
    }


}
