/*
 * Models a recursive element tree: each node holds attributes, classes, children, and an optional
 * frame and type.
 */
package com.quarorix.quarorix.utils.model

class QuarorixChildElement(
    val childElements: List<QuarorixChildElement>,
    val attributes: QuarorixAttribute,
    val classes: List<String>,
    val frame: QuarorixFrame? = null,
    val type: String? = null
)
