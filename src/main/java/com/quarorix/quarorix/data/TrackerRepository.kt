/*
 * Builds tracker identify and track calls for one widget and keeps the tracker identities in
 * SharedPreferences. getConfiguration reads the stored anonymous, customer and segment ids into a
 * TrackerConfiguration. identify and track then send those ids along with the widget id. The
 * Retrofit Calls they return are not run here; the caller executes or enqueues them.
 */
package com.quarorix.quarorix.data

import android.content.SharedPreferences

import com.quarorix.quarorix.core.data.network.TrackerApi
import com.quarorix.quarorix.core.data.network.TrackerResponse
import com.quarorix.quarorix.data.network.ApiWrapper
import com.quarorix.quarorix.utils.model.TrackerConfiguration

import java.util.Date
import java.util.HashMap
import java.util.UUID

import retrofit2.Call

internal class TrackerRepository(private val trackerApi: TrackerApi, private val sharedPreferences: SharedPreferences, private val widgetId: String) : ApiWrapper {

    /**
     * A missing segment id is sent as an empty string, while customerId is passed as is; track
     * blanks a missing customerId as well.
     */
    fun identify(configuration: TrackerConfiguration, properties: HashMap<String, Any> = hashMapOf()): Call<TrackerResponse> = trackerApi.identify(widgetId, configuration.anonymousId, configuration.customerId, configuration.segmentAnonymousId ?: "" , properties)

    /**
     * Each event is stamped with the current time at the moment the call is built.
     */
    fun track(configuration: TrackerConfiguration, eventName: String): Call<TrackerResponse> = trackerApi.track(widgetId, configuration.anonymousId, configuration.customerId ?: "", configuration.segmentAnonymousId ?: "", eventName, Date())

    fun getConfiguration(): TrackerConfiguration {
        val configuration = TrackerConfiguration()
        // A fresh UUID is the default when no anonymous id is stored, so the first call creates
        // one; the elvis branch only guards against a null result.
        configuration.anonymousId = sharedPreferences.getString(anonymousIdKey, UUID.randomUUID().toString()) ?: UUID.randomUUID().toString()
        configuration.customerId = sharedPreferences.getString(customerIdKey, null)
        configuration.segmentAnonymousId = sharedPreferences.getString(segmentIdKey, null)

        // Writing the id back persists a newly generated UUID, so later calls reuse the same
        // anonymous id; apply writes asynchronously.
        saveAnonymousId(configuration.anonymousId)
        return configuration
    }

    fun saveCustomerId(customerId: String){
        val editor = sharedPreferences.edit()
        editor.putString(customerIdKey, customerId)
        editor.apply()
    }

    fun saveAnonymousId(anonymousId: String){
        val editor = sharedPreferences.edit()
        editor.putString(anonymousIdKey, anonymousId)
        editor.apply()
    }

    fun saveSegmentId(segmentId: String){
        val editor = sharedPreferences.edit()
        editor.putString(segmentIdKey, segmentId)
        editor.apply()
    }

    companion object {
        const val customerIdKey = "QuarorixCustomerIdKey"
        const val anonymousIdKey = "QuarorixAnonymousIdKey"
        const val segmentIdKey = "QuarorixSegmentIdKey"
    }

}
