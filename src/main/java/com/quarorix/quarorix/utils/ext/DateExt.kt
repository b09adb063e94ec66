package com.quarorix.quarorix.utils.ext

import java.text.SimpleDateFormat
import java.util.Date

// Compares calendar days only; the same day counts as "before"
fun Date.isBefore(date2: Date) : Boolean {
    // "yyyyMMdd" strings sort lexically in date order, so string comparison matches day order.
    val inputPattern = SimpleDateFormat("yyyyMMdd")
    val date1F = inputPattern.format(this)
    val date2F = inputPattern.format(date2)
    return date1F.compareTo(date2F) <= 0
}
