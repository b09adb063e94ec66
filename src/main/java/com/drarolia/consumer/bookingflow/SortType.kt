/*
 * Names four sort orders; the enum itself holds no sorting logic.
 */
package com.drarolia.consumer.bookingflow

enum class SortType {
    SMART_SORT,
    LAST_BOOKED,
    RATING,
    ALPHABETICAL
}
