/*
 * Receives Firebase push messages and hands only Marketing Cloud pushes to the SDK's push manager,
 * through the callback passed to requestSdk. Every other message is ignored here.
 */
package com.drarolia.consumer

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.salesforce.marketingcloud.messages.push.PushMessageManager
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk

class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (PushMessageManager.isMarketingCloudPush(message)) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp { pushModule -> pushModule.pushMessageManager.handleMessage(message) }
            }
        }
    }
}
