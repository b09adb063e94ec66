/*
 * Holds an HTTP response (status code, body, message, start and end times, headers) in immutable
 * form that can be written to and read from a Parcel. Instances come from the nested builder a_2
 * via the companion's a(), or from a message and code stamped with the current time. c_2 rebuilds
 * them from a Parcel, reading fields in exactly the order writeToParcel writes them.
 */
package com.salesforce.marketingcloud.http

import android.os.Parcel
import android.os.Parcelable

import java.util.LinkedHashMap

class d_2(
    private val code: Int,
    private val body: String?,
    private val message: String?,
    private val startTimeMillis: Long,
    private val endTimeMillis: Long,
    private val headers: Map<String, List<String>>
) : Parcelable {

    // Response body
    fun a(): String? = body

    // Status code
    fun b(): Int = code

    // End time in milliseconds
    fun c(): Long = endTimeMillis

    // Response headers
    fun d(): Map<String, List<String>> = headers

    // Status message
    fun e(): String? = message

    // Start time in milliseconds
    fun f(): Long = startTimeMillis

    // True for 2xx status codes
    fun g(): Boolean = code in 200..299

    // Duration in milliseconds
    fun h(): Long = endTimeMillis - startTimeMillis

    /**
     * No file descriptors are written, so the contents flag is zero.
     */
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(code)
        out.writeString(body)
        out.writeString(message)
        out.writeLong(startTimeMillis)
        out.writeLong(endTimeMillis)
        // The header count goes first so createFromParcel knows how many pairs follow; each pair
        // is the key, then its value list.
        out.writeInt(headers.size)
        headers.forEach { (key, value) ->
            out.writeString(key)
            out.writeStringList(value)
        }
    }

    /**
     * Builder whose setters are told apart only by parameter type: a(Int) sets the code and
     * a(Long) the end time. An end time must therefore be a Long such as a(5L), since a(5) sets
     * the code.
     */
    class a_2 {

        private var code = 0
        private var body: String? = null
        private var message: String? = null
        private var startTimeMillis: Long = 0
        private var endTimeMillis: Long = 0
        private var headers: Map<String, List<String>>? = null

        // Sets the status code
        fun a(code: Int): a_2 {
            this.code = code
            return this
        }

        // Sets the end time
        fun a(endTimeMillis: Long): a_2 {
            this.endTimeMillis = endTimeMillis
            return this
        }

        // Sets the body
        fun a(body: String): a_2 {
            this.body = body
            return this
        }

        // Sets the headers
        fun a(headers: Map<String, List<String>>): a_2 {
            this.headers = headers
            return this
        }

        // Builds the response
        fun a(): d_2 {
            // Unset headers become an empty map, so d() on a built response never returns null.
            return d_2(
                code,
                body,
                message,
                startTimeMillis,
                endTimeMillis,
                headers ?: emptyMap()
            )
        }

        // Sets the start time
        fun b(startTimeMillis: Long): a_2 {
            this.startTimeMillis = startTimeMillis
            return this
        }

        // Sets the status message
        fun b(message: String): a_2 {
            this.message = message
            return this
        }
    }

    companion object b_2 {

        /**
         * Android unparcels the type through a static CREATOR field, so JvmField exposes it as a
         * plain field instead of a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<d_2> = c_2()

        // Creates a new builder
        fun a() = a_2()

        // Creates a response with the given message and code, starting and ending now
        @JvmStatic
        fun a(message: String, code: Int): d_2 {
            // Start and end are the same instant, so h() on such a response returns 0.
            val now = System.currentTimeMillis()
            return a()
                .a(code)
                .b(message)
                .b(now)
                .a(now)
                .a()
        }
    }

    class c_2 : Parcelable.Creator<d_2> {

        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): d_2 {
            val code = parcel.readInt()
            val body = parcel.readString()
            val message = parcel.readString()
            val startTimeMillis = parcel.readLong()
            val endTimeMillis = parcel.readLong()
            val headersSize = parcel.readInt()
            // LinkedHashMap keeps headers in their written order; the nullable key and value types
            // come from the Parcel reads and are cast away when the response is built.
            val headers = LinkedHashMap<String?, List<String>?>(headersSize)
            for (i in 0 until headersSize) {
                headers[parcel.readString()] = parcel.createStringArrayList()
            }
            return d_2(
                code,
                body,
                message,
                startTimeMillis,
                endTimeMillis,
                headers as Map<String, List<String>>
            )
        }

        override fun newArray(size: Int): Array<d_2?> {
            return arrayOfNulls(size)
        }
    }
}
