package com.sellelix.aijian.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /** Formats epoch millis with pattern, e.g. "yyyy-MM-dd HH:mm". */
    fun getDateToString(milliSeconds: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(milliSeconds))

    /** A duration in ms as "mm:ss", or "h:mm:ss" from one hour on; null counts as 0. */
    fun convertMillisToTime(millis: Long?): String {
        val totalSeconds = (millis ?: 0L).coerceAtLeast(0L) / 1000
        val h = totalSeconds / 3600
        val m = totalSeconds % 3600 / 60
        val s = totalSeconds % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }

    /** Whole hours of a countdown in ms, two digits; negative counts as 0. */
    fun getCutDownHour(millis: Long): String = twoDigits(millis.coerceAtLeast(0L) / 3_600_000)

    /** Minutes within the hour, two digits. */
    fun getCutDownMinute(millis: Long): String = twoDigits(millis.coerceAtLeast(0L) % 3_600_000 / 60_000)

    /** Seconds within the minute, two digits. */
    fun getCutDownSecond(millis: Long): String = twoDigits(millis.coerceAtLeast(0L) % 60_000 / 1000)

    private fun twoDigits(value: Long) = String.format(Locale.ROOT, "%02d", value)
}
