/*
 * Packages the plans request as a no-argument function: each invoke enqueues a new asynchronous
 * call, and LoadPlansDataCallback reports its outcome to the activity.
 */
package com.drarolia.consumer.membership

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

internal class LoadPlansDataRequest(
    private val client: OkHttpClient,
    private val request: Request,
    private val errorHandled: Ref.BooleanRef,
    private val activity: MembershipPlanSelectionActivity
) : Function0<Unit> {

    override fun invoke() {
        client.newCall(request).enqueue(LoadPlansDataCallback(errorHandled, activity))
    }
}
