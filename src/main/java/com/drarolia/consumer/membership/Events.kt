/*
 * Named steps and transitions of a membership flow, from plan selection through address, login or
 * signup, card and summary, plus back.
 */
package com.drarolia.consumer.membership

enum class Events {
    CONTINUE_FROM_PLAN_SELECTION,
    ADDRESS_SELECTED_FROM_LIST,
    NEW_ADDRESS_SUCCESSFULLY_SAVED,
    USER_LOGGED_IN,
    USER_CREATED_NEW_ACCOUNT,
    CARD_SELECTED_FROM_LIST,
    CONTINUE_FROM_SUMMARY,
    NEW_CARD_SUCCESSFULlY_ADDED,
    BACK
}
