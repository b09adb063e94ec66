/*
 * Describes one node of an element tree: its child nodes, attributes, class names, and optional
 * frame and type.
 */
package com.quarorix.quarorix.utils.compose

class QuarorixChildElement(
    val childElements: List<QuarorixChildElement>,
    val attributes: QuarorixAttribute,
    val classes : List<String>,
    val frame : QuarorixFrame? = null,
    val type : String? = null,
)
