package com.quarorix.quarorix.utils.helper

/**
 * A scheme host is used to identify the type of the Quarorix URL scheme.
 *
 * @param apiString A [String] representation of the enum.
 */
enum class SchemeHost(val apiString: String) {
    /**
     * The "register" URL scheme host.
     */
    Register("register"),

    /**
     * The "wizard" URL scheme host.
     */
    Wizard("wizard")
}
