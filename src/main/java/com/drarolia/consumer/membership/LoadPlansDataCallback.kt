/*
 * Handles the OkHttp reply to the plans-data request. A failed call, a non-success status or any
 * exception while parsing all go to handleLoadPlansError with the shared errorHandled flag. A
 * parsed body hands its zipCode field to loadPlansData.
 */
package com.drarolia.consumer.membership

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class LoadPlansDataCallback(
    private val errorHandled: Ref.BooleanRef,
    private val activity: MembershipPlanSelectionActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.handleLoadPlansError(errorHandled)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val responseStr = response.body?.string()
            if (!response.isSuccessful) {
                activity.handleLoadPlansError(errorHandled)
                return
            }
            val jsonObject = JSONObject(responseStr)
            var zipCode = jsonObject.optString("zipCode")
            // ZIP+4 codes are cut down to the five-digit ZIP
            if (zipCode.length == 10) {
                zipCode = zipCode.substring(0, 5)
            }
            activity.loadPlansData(zipCode)
        } catch (ex: Exception) {
            activity.handleLoadPlansError(errorHandled)
        }
    }
}
