/*
 * Carries a single boolean that Gson maps from the JSON key "result".
 */
package com.quarorix.quarorix.data.network

import com.google.gson.annotations.SerializedName

data class RegisterResponse(@SerializedName("result")val result: Boolean)
