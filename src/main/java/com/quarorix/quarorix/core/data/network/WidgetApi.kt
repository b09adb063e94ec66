/*
 * Thin suspend wrappers that build an IWidgetApi service through ApiManager on every call and
 * return the raw Retrofit Response, so callers must check success and body themselves.
 */
package com.quarorix.quarorix.core.data.network

import com.quarorix.quarorix.data.network.ApiManager

import retrofit2.Response

internal class WidgetApi {

    suspend fun getGuidedTours(widgetId: String, guideId: String): Response<GuidedTourResponse> {
        return ApiManager.createRestService(IWidgetApi::class.java).getGuidedTours(widgetId, guideId)
    }

    /**
     * folderId may be null and is forwarded unchanged.
     */
    suspend fun getKnowledgeBaseURL(widgetId: String, teamKnowledgeBaseId: String, folderId: Int?): Response<KnowledgeBaseResponse>{
        return ApiManager.createRestService(IWidgetApi::class.java).getKnowledgeBaseURL(widgetId, teamKnowledgeBaseId, folderId)
    }

}
