/*
 * Wraps IframeParams in a payload whose type defaults to iFrameParams.
 */
package com.quarorix.quarorix.utils.model.widget

internal data class IframeParamsMessage(val type : String = "iFrameParams", val params : IframeParams)
