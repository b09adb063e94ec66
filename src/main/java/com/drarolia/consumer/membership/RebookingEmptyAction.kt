package com.drarolia.consumer.membership

/**
 * No-op action used by the rebooking section.
 */
object RebookingEmptyAction: ()->Unit {
    /**
     * Does nothing, for rows that need an action but have nothing to run.
     */
    override fun invoke() {}
}
