/*
 * Sends booking-flow analytics events through ZeelAnalytics and attaches the same set of user
 * properties to each one. init stores a process-wide context, and every later log call passes that
 * context to Storage.getInstance to read the plan name and the completed-appointment count. Each
 * screen helper passes a fixed event name to logEvent. logEvent builds the common property map,
 * lets any caller-supplied values replace entries with the same key, and then hands the map to
 * ZeelAnalytics.log.
 */
package com.drarolia.consumer.bookingflow

import android.content.Context
import com.drarolia.analytics.ZeelAnalytics
import com.drarolia.api.User

class CustomemLogger {

    companion object {
        /**
         * Shared by all calls on the companion object and null until init runs. Each read through
         * Storage uses whatever context this holds at that moment.
         */
        var appCtx : Context? = null

        fun init(ctx:Context) {
            appCtx = ctx
        }

        /**
         * Translates the stored plan_name into a label. "has_table_zeelot" gives MemberPlus and
         * "month_to_month" gives Member. Any other value, including an empty one, falls through to
         * PayGo.
         */
        fun getMemberStatus(): String {
            val planName = com.drarolia.preferences.Storage.getInstance(appCtx).getStr("plan_name")
            if (planName == "has_table_zeelot") {
                return "MemberPlus"
            }
            if (planName == "month_to_month") {
                return "Member"
            }
            return "PayGo"
        }

        fun getNumCompletedAppointments(): Int {
            return com.drarolia.preferences.Storage.getInstance(appCtx).getInt("numCompletedAppointments")
        }

        /**
         * Both stored values are read again on every call rather than cached, so an event always
         * reflects the plan and appointment count saved at the time it is logged.
         */
        public fun logEvent(ev:String,additionalValues:Map<String,String>?=null) {
            val finalVals = mutableMapOf<String,String>()
            finalVals["customer_number_of_completed_inhome_appointments"] = getNumCompletedAppointments().toString()
            finalVals["member_status"] = getMemberStatus()
            // Logged-in status here depends only on whether the current user has an email address,
            // not on any session check.
            finalVals["user_status"] = if(User.getUser().hasEmailAddress()) "Logged in" else "Logged out"
            finalVals["source"] = "booking"
            finalVals["platform"] = "android"

            // Caller-supplied values override the common ones
            if (additionalValues != null) {
                for (key in additionalValues.keys) {
                    // Indexing the map returns a nullable String, which is why the null check
                    // below is needed before the value is stored.
                    val value = additionalValues[key]
                    if (value != null) {
                        finalVals[key] = value
                    }
                }
            }

            ZeelAnalytics.log(ev, finalVals);
        }

        fun logHowItWorksLoaded() {
            logEvent("how_it_works_visited")
        }

        /**
         * This is the only helper that sends an extra property. For example, zip "10001" is logged
         * alongside the five common keys.
         */
        fun logServicesUnavailableLoaded(zip:String) {
            logEvent("services_unavailable_visited", mapOf("zip" to zip))
        }

        fun logChooseAServiceSreenLoaded() {
            logEvent("choose_service_visited")
        }

        fun logHowManyPeopleScreenLoaded() {
            logEvent("how_many_people_visited")
        }

        fun logDateTimeScreenLoaded() {
            logEvent("date_time_visited")
        }

        fun logMassageDetailsScreenLoaded() {
            logEvent("booking_details_visited")
        }

        fun logLocationScreenLoaded() {
            logEvent("booking_location_visited")
        }


        fun logBookAnyTherapistScreenLoaded() {
            logEvent("booking_time_schedule_visited")
        }

        fun logChooseYourPricingScreenLoaded() {
            logEvent("choose_pricing_visited")
        }

        fun logSubscribeAndSaveScreenLoaded() {
            logEvent("choose_membership_plan_visited")
        }

        fun logCheckoutScreenLoaded() {
            logEvent("booking_checkout_visited")
        }

        fun logAccountCreationScreenLoaded() {
            logEvent("signup_visited")
        }

        fun logIDVerificationScreenLoaded() {
            logEvent("verify_account_creation_visited")
        }

        fun logMobilePhoneEntryScreenLoaded() {
            logEvent( "mobile_phone_visited")
        }

        fun logVerifyPhoneCodeScreenLoaded() {
            logEvent( "verify_phone_visited")
        }

        fun logAppointmentsScreenShownAfterSuccessfullBookingCreation() {
            logEvent("booking_pending_visited")
        }

    }
}
