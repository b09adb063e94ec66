/*
 * Turns a screenshot into a JPEG data URI and sends it to the stream repository, together with the
 * serialized view tree, token, widget id, bundle id and framework name. When no bitmap is given,
 * stream() does nothing. Otherwise it encodes the image on the calling thread and then launches
 * the repository call in a main-dispatcher scope owned by this instance, so stream() returns
 * before the upload finishes.
 */
package com.quarorix.quarorix.trigger

import android.graphics.Bitmap
import android.util.Base64

import com.quarorix.quarorix.core.data.network.StreamRequest
import com.quarorix.quarorix.data.StreamRepository

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class StreamInteractor(
    private val streamRepository: StreamRepository,
) {

    private val mainDispatcher = Dispatchers.Main
    private val parentJob = Job()
    private val scope = CoroutineScope(parentJob + mainDispatcher)

    fun stream(
        token: String,
        widgetId: String,
        bundleId: String,
        json: String,
        screenShot: Bitmap?,
        framework: String,
    ) {
        screenShot?.let {
            val image = encodeImage(it)
            image?.let {
                scope.launch(mainDispatcher) {
                    streamRepository.stream(
                        StreamRequest(
                            token,
                            widgetId,
                            bundleId,
                            "data:image/jpeg;base64,$image",
                            json,
                            framework,
                        ),
                    )
                }
            }
        }
    }

    private fun encodeImage(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Quality 80 out of 100 controls how much the JPEG is compressed. The bytes are then
        // Base64-encoded with the DEFAULT flag, and stream() appends the result to the
        // data:image/jpeg;base64, prefix.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }
}
