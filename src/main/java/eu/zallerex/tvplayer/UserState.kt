/*
 * Turns the stored payUntil text into a local date, accepting epoch seconds, epoch milliseconds,
 * an ISO date prefix or dd.MM.yyyy. The end instant, expiry check and display string all build on
 * that date, so unparseable text gives no end, not expired and an empty string.
 */
package eu.zallerex.tvplayer

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Angemeldeter Nutzer und Abo-Datum.
 */
data class UserState(
    val isConnected: Boolean = false,
    val email: String = "",
    val devName: String = "",
    val devKdnr: String = "",
    val payUntil: String = "",
)

fun UserState.payUntilLocalDate(): LocalDate? {
    val raw = payUntil.trim()
    if (raw.isBlank()) return null
    raw.toLongOrNull()?.let { value ->
        if (value <= 0L) return null
        // Values below 100_000_000_000 count as seconds, so 1700000000 becomes 1700000000000 ms.
        val millis = if (value < 100_000_000_000L) value * 1000L else value
        return runCatching {
            Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
        }.getOrNull()
    }
    /**
     * Only the first ten characters are parsed, so a trailing time part is ignored.
     */
    return runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
        ?: runCatching {
            LocalDate.parse(raw.take(10), java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrNull()
}

/** Epoch-Ende des letzten bezahlten Tages (inklusive, 00:00 des Folgetags). */
fun UserState.subscriptionEndEpochMillis(): Long? {
    val last = payUntilLocalDate() ?: return null
    // The end is midnight after the last paid day in the system zone, so that whole day still
    // counts as paid.
    return runCatching {
        last.plusDays(1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()
}

fun UserState.isSubscriptionExpired(nowEpochMillis: Long = System.currentTimeMillis()): Boolean {
    // Disconnected users and missing dates never count as expired.
    if (!isConnected) return false
    val end = subscriptionEndEpochMillis() ?: return false
    return nowEpochMillis >= end
}

fun UserState.formattedPayUntilDate(): String {
    val date = payUntilLocalDate() ?: return ""
    return date.format(
        java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
    )
}
