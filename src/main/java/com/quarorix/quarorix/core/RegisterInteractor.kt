/*
 * Builds a RegisterRequest from the application's package name, the token and the widget id. It
 * sends the request through RegisterRepository inside a launched coroutine, so register returns
 * without waiting.
 */
package com.quarorix.quarorix.core

import android.app.Application

import com.quarorix.quarorix.data.RegisterRepository
import com.quarorix.quarorix.data.network.RegisterRequest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RegisterInteractor(
    private val repository: RegisterRepository,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    private val parentJob = Job()
    /**
     * Coroutines are children of parentJob and run on mainDispatcher, which is Dispatchers.Main
     * unless the constructor is given another.
     */
    private val scope = CoroutineScope(parentJob + mainDispatcher)

    fun register(token: String, widgetId: String, application: Application) {
        val bundleId = application.packageName
        val bundleName = application.packageName

        scope.launch(mainDispatcher) {
            val request =
                RegisterRequest(bundleId, bundleName, token = token, widgetId = widgetId)
            repository.registerApp(request)
        }
    }
}
