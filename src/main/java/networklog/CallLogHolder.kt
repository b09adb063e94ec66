package networklog

import model.NetworkLog

/**
 * Holds the [NetworkLog] logged from a [Call] instance that could be used by more than one [Call].
 */
internal class CallLogHolder(
    val networkLog: NetworkLog,

    /**
     * Number of callers currently referencing the log
     */
    var callerCount: Int
)
