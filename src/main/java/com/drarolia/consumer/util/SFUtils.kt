/*
 * Copies a contact identifier from the backend into the SFMC SDK profile ID. Once the SDK is
 * ready, it checks whether the profile ID or the stored "sf_contact_key_set" marker is missing. If
 * either is, it asks Api2 for the identifier, and on success it sets the profile ID and writes the
 * marker so later calls skip the request.
 */
package com.drarolia.consumer.util

import android.app.Activity
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.preferences.Storage
import org.json.JSONObject

class SFUtils {
    companion object {
        fun refreshSFIdentifier(activity: Activity) {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp {

                    // Keep refreshing the profile ID until the contact key has been stored
                    if (it.moduleIdentity.profileId == null || Storage.getInstance(activity).getStr("sf_contact_key_set") == null) {
                        val email = User.getUser().email
                        // Without a non-empty email on the current user no request is sent, so the
                        // same check runs again on the next call.
                        if(email != null && email.length != 0) {

                            Api2.getSFIdentifier(object : ApiHandler(activity) {

                                override fun apiError(message: Message?, response: retrofit.client.Response?) {
                                }

                                override fun response(response: Response?, responseBody: String) {
                                    // A missing "response" object leaves the profile untouched,
                                    // and optString yields an empty string for an absent field,
                                    // which the emptiness check below then skips.
                                    val response = JSONObject(responseBody).optJSONObject("response")
                                    response?.let {
                                        val sfContactId = response.optString("salesforce_contact_id")
                                        if (sfContactId.isNotEmpty()) {
                                            sdk.identity.setProfileId(sfContactId)
                                            Storage.getInstance(activity).putStr("sf_contact_key_set", "")
                                        }
                                    }
                                }

                                override fun isSimpleRequest(): Boolean {
                                    return true
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}
