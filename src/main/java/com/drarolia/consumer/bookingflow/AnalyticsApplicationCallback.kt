/*
 * Logs a screen-loaded analytics event each time one of the booking-flow activities starts, using
 * a single activity lifecycle listener. It has an effect only once it is registered with the
 * Application. Only onActivityStarted does any work, and every other callback is empty. Activity
 * types are tested in order and only the first match logs, so a subclass of a listed activity logs
 * under the earlier entry.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.drarolia.consumer.membership.TimeDatePickerActivity

// FOR tracking analytics from anywhere in the application
class AnalyticsApplicationCallback : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * Runs on every start, not only on creation, so coming back to a screen from another activity
     * logs it again.
     */
    override fun onActivityStarted(activity: Activity) {

        if (activity is HowItWorksActivity) {
            CustomemLogger.logHowItWorksLoaded();
        } else if (activity is HowManyPeopleActivity) {
            CustomemLogger.logHowManyPeopleScreenLoaded();
        } else if (activity is SaveMyPreferencesActivity) {
            CustomemLogger.logAccountCreationScreenLoaded();
        } else if (activity is MobileVerificationStep1Activity) {
            CustomemLogger.logMobilePhoneEntryScreenLoaded();
        } else if (activity is MobileVerificationStep2Activity) {
            CustomemLogger.logVerifyPhoneCodeScreenLoaded();
        } else if (activity is MassageDetailsActivity) {
            CustomemLogger.logMassageDetailsScreenLoaded();
        } else if (activity is ChooseLocationActivity) {
            // ChooseLocationActivity and AddLocationActivity both log the same location event.
            CustomemLogger.logLocationScreenLoaded();
        } else if (activity is AddLocationActivity) {
            CustomemLogger.logLocationScreenLoaded();
        } else if (activity is TimeDatePickerActivity) {
            // TimeDatePickerActivity comes from the membership package but logs the
            // book-any-therapist event.
            CustomemLogger.logBookAnyTherapistScreenLoaded()
        } else if (activity is ChooseYourPricing) {
            CustomemLogger.logChooseYourPricingScreenLoaded();
        } else if (activity is SelectMembershipTypeActivity) {
            CustomemLogger.logSubscribeAndSaveScreenLoaded();
        } else if (activity is SummaryActivity) {
            CustomemLogger.logCheckoutScreenLoaded();
        } else if (activity is CompleteYourProfileActivity) {
            CustomemLogger.logIDVerificationScreenLoaded();
        }
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
