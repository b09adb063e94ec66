/*
 * Forwards guided-tour and knowledge-base lookups to WidgetApi and converts each Retrofit response
 * through the manageResponse default inherited from ApiWrapper, so callers get Success,
 * ErrorMessage or Error instead of a raw response.
 */
package com.quarorix.quarorix.data

import com.quarorix.quarorix.core.data.network.GuidedTourResponse
import com.quarorix.quarorix.core.data.network.KnowledgeBaseResponse
import com.quarorix.quarorix.core.data.network.WidgetApi
import com.quarorix.quarorix.data.network.ApiResponse
import com.quarorix.quarorix.data.network.ApiWrapper

internal class WidgetRepository(private val api: WidgetApi) : ApiWrapper {

    suspend fun getGuidedTours(key: String, guideId: String): ApiResponse<GuidedTourResponse> =
        manageResponse(api.getGuidedTours(key, guideId))

    suspend fun getKnowledgeBaseURL(key: String, teamKnowledgeBaseId: String, folderId: Int?): ApiResponse<KnowledgeBaseResponse> =
        manageResponse(api.getKnowledgeBaseURL(key, teamKnowledgeBaseId, folderId))
}
