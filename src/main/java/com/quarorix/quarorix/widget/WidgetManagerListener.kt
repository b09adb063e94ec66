package com.quarorix.quarorix.widget

import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme

/**
 * Listener interface for managing widget-related events.
 */
interface WidgetManagerListener {
    /**
     * Notifies when the widget is closed.
     */
    fun onCloseWidget()

    /**
     * Retrieves a list of domains for the widget.
     *
     * @return A list of domain names.
     */
    fun getDomains(): List<String>

    /**
     * Handles events from the web view.
     *
     * @param scheme The event scheme to be processed.
     * @param data The data associated with the event.
     */
    fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>)
}
