/*
 * Lists the user actions the store screens pass to StoreProcessTracker.nextStep to advance
 * checkout, such as a selected card or a saved address.
 */
package com.drarolia.consumer.store

public enum class Events {
    SIGN_IN_SELELECTED,
    GET_STARTED_SELECTED,
    CONTINUE,
    SKIP,
    CONTINUE_FROM_PRODUCT_SELECTION,
    ADDRESS_SELECTED_FROM_LIST,
    NEW_ADDRESS_SUCCESSFULLY_SAVED,
    USER_LOGGED_IN,
    VERIFICATION_CODE_REQUESTED,
    VERIFICATION_CODE_CONFIRMED,
    USER_CREATED_NEW_ACCOUNT,
    CARD_SELECTED_FROM_LIST,
    CONTINUE_FROM_SUMMARY,
    NEW_CARD_SUCCESSFULlY_ADDED,
    BACK
}
