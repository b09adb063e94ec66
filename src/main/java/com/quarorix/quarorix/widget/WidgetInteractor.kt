package com.quarorix.quarorix.widget

import com.quarorix.quarorix.data.WidgetRepository
import com.quarorix.quarorix.data.network.ApiResponse
import com.quarorix.quarorix.utils.helper.transformGuidedTours
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This class serves as an intermediary between the UI layer and the repository layer.
 * It retrieves the widget's data from the backend repository.
 */
class WidgetInteractor internal constructor(private val repository: WidgetRepository) {

    // Listener to notify the UI layer when data is successfully retrieved
    var listener: WidgetInteractorListener? = null

    // Coroutine properties for managing concurrency
    private val mainDispatcher: CoroutineDispatcher =
        Dispatchers.Main  // Dispatcher for UI operations
    /**
     * IO is declared here, but every launch below uses the main dispatcher, so the repository
     * calls are suspend functions that handle their own threading.
     */
    private val workDispatcher: CoroutineDispatcher =
        Dispatchers.IO      // Dispatcher for background tasks
    /**
     * All launches hang off this job, so cancelling it would stop every pending request together.
     */
    private val parentJob: CompletableJob = Job()  // Parent job for managing coroutine lifecycle
    private val scope =
        CoroutineScope(mainDispatcher + parentJob)  // Scope for launching coroutines

    // region Listener
    /**
     * Interface to notify the UI layer about successful data retrieval.
     */
    interface WidgetInteractorListener {
        /**
         * Notifies the listener that guided tours have been retrieved.
         *
         * @param guidedTours List of transformed GuidedTourWidget objects.
         */
        fun onGuidedToursSuccess(guidedTours: List<GuidedTourWidget>)

        /**
         * Notifies the listener that the knowledge base URL has been successfully retrieved.
         *
         * @param knowledgeBase The knowledge base URL.
         * @param folderId An optional folder ID associated with the knowledge base.
         */
        fun onKnowledgeBaseSuccess(knowledgeBase: String, folderId: Int?)
    }
    // endregion

    // region Network
    /**
     * Fetches guided tours for the given key and guide ID.
     *
     * @param key The client key.
     * @param guideId The identifier of the guide.
     */
    fun getGuidedTours(key: String, guideId: String) {
        // Passing mainDispatcher again matches the scope's own dispatcher, so the listener is
        // always called on the main thread.
        scope.launch(mainDispatcher) {
            // Fetch the guided tours from the repository
            val response = repository.getGuidedTours(key, guideId)

            // The when covers Error, ErrorMessage and Success; a new ApiResponse subtype would
            // stop this compiling if ApiResponse is sealed.
            when (response) {
                // Handle error responses by notifying with an empty list
                is ApiResponse.Error,
                is ApiResponse.ErrorMessage -> {
                    // Failures reach the listener as a success with an empty list, so callers
                    // cannot tell a failed request from a guide with no tours.
                    listener?.onGuidedToursSuccess(emptyList())
                }
                // Handle success and transform the response data using a helper function
                is ApiResponse.Success -> {
                    // The transform runs on the main thread inside this coroutine.
                    val widgetList = transformGuidedTours(response.data.guidedTours)
                    listener?.onGuidedToursSuccess(widgetList)
                }
            }
        }
    }

    /**
     * Fetches the knowledge base URL for the given key and team knowledge base ID.
     *
     * @param key The client key.
     * @param teamKnowledgeBaseId The identifier of the team knowledge base.
     * @param folderId An optional folder ID to specify a sub-folder in the knowledge base.
     */
    fun openKnowledgeBase(key: String, teamKnowledgeBaseId: String, folderId: Int?) {
        // Unlike guided tours, a failed lookup here calls no listener at all, so a caller waiting
        // for a reply gets none.
        scope.launch(mainDispatcher) {
            // Fetch the knowledge base URL from the repository
            val response = repository.getKnowledgeBaseURL(key, teamKnowledgeBaseId, folderId)

            when (response) {
                // Error responses are ignored
                is ApiResponse.Error,
                is ApiResponse.ErrorMessage -> {

                }
                // Notify the listener with the knowledge base URL and folder ID on success
                is ApiResponse.Success -> {
                    // The folderId passed back is the caller's own argument, not a value read from
                    // the response, and it may be null.
                    listener?.onKnowledgeBaseSuccess(
                        response.data.knowledgeBase,
                        folderId
                    )
                }
            }
        }
    }
    // endregion
}
