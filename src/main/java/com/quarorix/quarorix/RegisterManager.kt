/*
 * Forwards a registration token, with the key given at construction and the application, to
 * RegisterInteractor, which sends it in a coroutine.
 */
package com.quarorix.quarorix

import android.app.Application

import com.quarorix.quarorix.core.RegisterInteractor

class RegisterManager internal constructor(private val key: String,
                      private val application: Application,
                      private val registerInteractor: RegisterInteractor) {

    fun register(token: String) {
        registerInteractor.register(token, key, application)
    }

}
