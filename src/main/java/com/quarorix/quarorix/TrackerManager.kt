/*
 * Public facade over TrackerInteractor. Track, anonymous-id and configuration calls pass straight
 * through. For identify, this layer only adds device information or a dark-mode property taken
 * from the application.
 */
package com.quarorix.quarorix

import android.app.Application

import com.quarorix.quarorix.core.TrackerInteractor
import com.quarorix.quarorix.utils.helper.ConfigurationUtils
import com.quarorix.quarorix.utils.model.TrackerConfiguration

import java.util.HashMap

class TrackerManager internal constructor(
    private val trackerInteractor: TrackerInteractor,
    private val application: Application
) {

    /**
     * Sends an identify request whose properties are the device information gathered from the
     * application, leaving the stored customer id unchanged.
     */
    fun identify() {
        trackerInteractor.identify(ConfigurationUtils.getDeviceInformations(application));
    }

    fun identify(
        customerId: String? = null,
        properties: HashMap<String, Any> = HashMap(),
        darkMode: Boolean = false
    ) {
        // The entry goes into the caller's own map, so a map passed in keeps it after the call;
        // the default map is new on each call.
        if (darkMode) {
            properties["quarorix_darkMode"] = ConfigurationUtils.getDarkMode(application)
        }

        trackerInteractor.identify(customerId, properties)
    }

    fun track(eventName: String) {
        trackerInteractor.track(eventName)
    }

    fun setSegmentAnonymousId(segmentAnonymousId: String) {
        trackerInteractor.setSegmentAnonymousId(segmentAnonymousId)
    }

    fun currentConfiguration(): TrackerConfiguration {
        return trackerInteractor.currentConfiguration()
    }
}
