/*
 * Immutable pair of integers, startId and endInt, with value-based equality.
 */
package com.drarolia.consumer.data

data class RequestTimeInfo(val startId: Int, val endInt: Int)
