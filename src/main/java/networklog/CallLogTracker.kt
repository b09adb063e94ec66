package networklog

import model.NetworkLog
import model.NetworkLogView
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call
import java.util.Collections
import java.util.WeakHashMap

internal class CallLogTracker(
    private val sanitizerProvider: () -> Sanitizer
) : CallLogger {

    /**
     * Keys are held weakly, so an entry for a call that becomes unreachable is dropped without
     * end() ever running; each single map operation is synchronized.
     */
    val callLogs: MutableMap<Call, CallLogHolder> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Starts network log for an [okhttp3.Call] object
     *
     * If network log was already started, retain a reference for it
     * Otherwise, create a new log.
     *
     * @param call whose [Request] and [Response] objects to be logged
     * @return NetworkLogView the logged object
     */
    override fun startLog(call: Call): NetworkLogView {
        // Locking on the call serializes start and end for the same call only; different calls can
        // touch the shared map at the same time.
        synchronized(call) {
            val holder: CallLogHolder? = callLogs[call]
            // A second start on the same call shares the existing log and raises its count, e.g.
            // from 1 to 2, instead of creating another log.
            return holder?.retainLog() ?: createLog(call)
        }
    }

    // Fail silently and return null if the call log does not exist
    override fun getLog(call: Call): NetworkLogView? =
        synchronized(call) {
            // Returns the shared log without changing the caller count.
            callLogs[call]?.networkLog
        }

    /**
     * Terminates the network log for an [okhttp3.Call] object
     *
     * If network log is referenced multiple times, just decrease the number of references
     * Otherwise, finish the network log and remove its entry from the logs
     * @param call whose [Request] and [Response] objects to be logged
     * @param exception [Throwable] error thrown during request flow, if any
     */
    override fun end(call: Call, exception: Exception?) =
        synchronized(call) {
            // Only the caller that brings the count down from 1 inserts the log; earlier callers
            // just decrement it.
            val holder: CallLogHolder? = callLogs[call]
            when {
                holder == null -> {}
                holder.callerCount > 1 -> holder.releaseLog()
                // After this branch the entry is removed, so a later end() on the same call is
                // reported as ending a log that was never started.
                holder.callerCount == 1 -> finishLog(call, holder.networkLog, exception)
                else -> reportError("Illegal NetworkLog callers count: ${holder.callerCount}")
            }
            // An unknown call does nothing in the when block and is reported here, outside it.
            if (holder == null)
                reportError("Ending NetworkLog without starting it")
            // Gives the synchronized block a Unit result to match the expression-bodied override.
            Unit
        }

    /**
     * Creates a new entry in the logs, saving the given request referenced only once
     *
     * @param call [Call] whose request and response will be logged
     */
    private fun createLog(call: Call): NetworkLog =
        NetworkLog().also { networkLog ->
            callLogs[call] = CallLogHolder(
                networkLog,
                callerCount = 1
            )
        }

    /**
     * Finish a network log entry and remove it from the logs.
     * @param call whose [Request] and [Response] objects to be logged
     * @param exception [Throwable] error thrown during request flow, if any
     */
    private fun finishLog(call: Call, log: NetworkLog, exception: Exception?) {
        // The log is inserted before the entry is removed; if insert throws, the entry stays and
        // its count stays at 1.
        log.insert(exception, sanitizerProvider())
        callLogs.remove(call)
    }

    /**
     * Retains a network log storage one more time, so that one more caller shares the same log
     */
    private fun CallLogHolder.retainLog() =
        networkLog.also { callerCount++ }

    /**
     * Releases a network log storage once, while other callers still reference it
     */
    private fun CallLogHolder.releaseLog() {
        // Only called when the count is above 1, so it never drops to zero here.
        callerCount--
    }

    /**
     * Errors are reported as non-fatal diagnostics rather than thrown, so the request flow keeps
     * going.
     */
    private fun reportError(message: String) =
        IBGDiagnostics.reportNonFatal(IllegalStateException(message), message)

}
