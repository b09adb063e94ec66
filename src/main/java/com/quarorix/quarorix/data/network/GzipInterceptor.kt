/*
 * Compresses request bodies as they are sent. intercept swaps the body for a wrapper made by gzip,
 * and the compression itself runs only when OkHttp later calls writeTo. Any existing
 * Content-Encoding header, whatever its value, makes the request skip compression.
 */
package com.quarorix.quarorix.data.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Sends request bodies gzip-compressed with "Content-Encoding: gzip"; requests without a body, or
 * already encoded, pass unchanged.
 */
internal class GzipInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request)
        }
        val compressed = request.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(request.method, gzip(body))
            .build()
        return chain.proceed(compressed)
    }

    /**
     * The compressed length is not known before writing, so it is reported as -1 (chunked).
     */
    private fun gzip(body: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = -1

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = GzipSink(sink).buffer()
            body.writeTo(gzipSink)
            // Closing the gzip sink writes the gzip trailer; without it the server would receive a
            // truncated stream.
            gzipSink.close()
        }
    }
}
