/*
 * Tells PaymentWebViewActivity whether a success redirect means a card was added or edited.
 */
package com.drarolia.consumer

enum class PaymentWebViewType {
    ADD_CARD,
    EDIT_CARD
}
