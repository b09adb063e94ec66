/*
 * Lists the filter choices: favorites, instant book, provider gender and massage types.
 */
package com.drarolia.consumer.bookingflow

enum class FilterType {
    FAVORITES_ONLY,
    INSTANT_BOOK_ONLY,
    MALE_ONLY,
    FEMALE_ONLY,
    SLEEP,
    SWEDISH,
    SPORTS,
    PRENATAL,
    DEEP_TISSUE
}
