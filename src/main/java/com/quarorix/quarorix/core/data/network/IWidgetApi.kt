/*
 * Retrofit GET calls to the widget integration endpoints that fetch guided tours by widget and
 * guide id, and a knowledge base as a string.
 */
package com.quarorix.quarorix.core.data.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface IWidgetApi {
    @GET("/api/v2/widget/integration/guidedTour")
    suspend fun getGuidedTours(
        @Query("widgetId") widgetId: String,
        @Query("guideId") guideId: String
    ): Response<GuidedTourResponse>

    /**
     * A null folderId makes Retrofit leave that query parameter out of the URL.
     */
    @GET("/api/v2/widget/integration/knowledgebase")
    suspend fun getKnowledgeBaseURL(
        @Query("widgetId") widgetId: String,
        @Query("teamKnowledgeBaseId") teamKnowledgeBaseId: String,
        @Query("folderId") folderId: Int?
    ): Response<KnowledgeBaseResponse>
}
