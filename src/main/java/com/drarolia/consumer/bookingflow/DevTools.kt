/*
 * Opens TimeDatePickerActivity with a ready-made single order, so that screen can be reached
 * without going through the earlier booking steps. The order holds one 60-minute Swedish
 * appointment with a female preference and a fixed address. The order is stored through
 * BookingFlowProcessTracker.setOrder before the activity starts, and the intent asks for the
 * rebooking tab to be preselected.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import com.drarolia.api.ZeelMassageOrder
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelAppointmentOrder
import com.drarolia.consumer.data.ZeelOrderType
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.membership.TimeDatePickerActivity

class DevTools {

    companion object {

        fun goToTimeDatePicker(src: Activity) {
            val order = ZeelMassageOrder()
            order.type = ZeelOrderType.SINGLE

            val appt = ZeelAppointmentOrder()
            appt.duration = 60
            appt.genderPreference = GenderPreference.Female
            appt.service = ZeelServiceType.Swedish
            order.appointments = listOf<ZeelAppointmentOrder>(
                appt
            )

            val address = ZeelAddress()
            address.address1 = "sdfgdfgfd"
            address.city = "NY"
            address.id = 1172627

            order.address = address
            // This happens before startActivity, so the tracker already holds the order when the
            // picker screen opens.
            BookingFlowProcessTracker.setOrder(order)
            val i = Intent(src, TimeDatePickerActivity::class.java)
            i.putExtra("preselect_rebooking_tab",true)
            src.startActivity(i)

        }

    }
}
