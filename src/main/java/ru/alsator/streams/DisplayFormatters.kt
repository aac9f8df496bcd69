/*
 * Turns seconds, counts, colon-separated timecodes and ISO-style timestamps into display text or
 * numbers. Timestamps are strictly parsed into a Date first, and only then rendered in a caller's
 * pattern and zone. Inputs that fail to parse become null.
 */
package ru.alsator.streams

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun formatSeconds(seconds: Int): String = (seconds * 1_000L).formatPlaybackTime()

/**
 * US grouping commas are swapped for spaces, so 1234567 becomes "1 234 567".
 */
internal fun Int.formatCount(): String = "%,d".format(Locale.US, this).replace(',', ' ')

/**
 * Each part shifts the running total by 60, so "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723.
 * Non-numeric parts count as 0.
 */
internal fun String.parseTimecode(): Int = split(':').fold(0) { total, part ->
    total * 60 + (part.toIntOrNull() ?: 0)
}

internal fun String.parseCalendarTimestamp(): Date? {
    val match = Regex(
        """^(\d{4}-\d{2}-\d{2})[T ](\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?$""",
    ).matchEntire(trim()) ?: return null
    val (date, time, fraction, timezoneValue) = match.destructured
    val timezone = when {
        // A missing zone is treated as UTC.
        timezoneValue.isEmpty() || timezoneValue == "Z" -> "+00:00"
        // A compact offset such as "+0300" becomes "+03:00" so the XXX pattern accepts it.
        timezoneValue.length == 5 -> timezoneValue.take(3) + ":" + timezoneValue.takeLast(2)
        else -> timezoneValue
    }
    // The fraction is cut or padded to milliseconds, so "5" becomes "500", "123456" becomes "123",
    // and none becomes "000".
    val normalizedFraction = fraction.take(3).padEnd(3, '0')
    val value = "${date}T$time.$normalizedFraction$timezone"
    val parsePosition = ParsePosition(0)
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
    format.isLenient = false
    // Parsing is non-lenient, and the index check rejects any trailing text the format did not
    // consume.
    return format.parse(value, parsePosition)?.takeIf { parsePosition.index == value.length }
}

internal fun formatCalendarTimestamp(
    value: String,
    pattern: String,
    zoneId: String = TimeZone.getDefault().id,
): String? {
    val date = value.parseCalendarTimestamp() ?: return null
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    format.timeZone = TimeZone.getTimeZone(zoneId)
    return format.format(date)
}
