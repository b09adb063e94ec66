/*
 * A helper callable from Java through @JvmStatic that ends a call's log and passes no exception.
 */
package networklog

import okhttp3.Call

object NetworkLogUtils {

    /**
     * Releases the call's log from the repository; if no one else still holds it, it is finished and stored.
     */
    @JvmStatic
    fun clearLog(repository: NetworkLogRepository, call: Call) {
        repository.end(call, null)
    }
}
