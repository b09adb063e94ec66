/*
 * All screen text comes from the generic screen's hooks. hasExtra tests only whether the extra is
 * present, so an IS_BOOKING_FLOW extra with any value, even false, hides the title.
 */
package com.drarolia.consumer.membership

/**
 * Shown after ForgotPasswordActivity has asked for a reset email. As on that screen, the booking
 * flow hides the toolbar title. Done closes the screen.
 */
class CheckEmailActivity : GenericScreenActivity() {

    override fun getScreenTitle(): String? =
        if (intent.hasExtra(ForgotPasswordActivity.IS_BOOKING_FLOW)) null else "Forgot Password"

    override fun getHeaderText(): String = "Check Your Email"

    override fun getSubtitleText(): String =
        "If an account exists for that address, we've sent it a link to reset your password."

    override fun getCtaLabel(): String = "Done"
}
