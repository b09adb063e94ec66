package com.drarolia.consumer.store

/**
 * States of the store flow; StoreProcessTracker.nextStep picks the reaction to an event by the
 * current state. Many states have no reactions, so events in them are ignored.
 */
enum class State {
    INTRO,
    HOW_IT_WORKS,
    AUTO_CAPTURE_LOCATION,
    SELECTING_GOALS,
    SELECTING_PRODUCT,
    SELECTING_HOW_MANY_PEOPLE, //when booking for more then oneself
    SELECTING_MASSAGE_DETAILS,

    SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES,
    SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES,

    /* Sign up / in process */
    USER_SAVING_PREFERENCES,
    MOBILE_VERIFICATION_1,
    MOBILE_VERIFICATION_2,
    /* Sign up / in process */

    /* Summary screen */
    SELECTING_PLAN_FROM_SUMMARY_ACTIVITY,
    SUMMARY,
    SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY,
    RESELECTING_TIME_FROM_SUMMARY_ACTIVITY,
    RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY,
    SUMMARY_AFTER_PAYMENT_SELECTED,
    /* Summary screen */

    ENTERING_PROMO_CODE,
    ENTERING_PROMO_CODE_DETAILS_1,
    ENTERING_PROMO_CODE_DETAILS_2,

    /* Intent to get new payment method */
    SELECTING_PAYMENT_WITH_EMPTY_CARDS,
    SELECTING_PAYMENT_WITH_EXISTING_CARDS,
    RESELECTING_PAYMENT;
    /* Intent to get new payment method */


}
