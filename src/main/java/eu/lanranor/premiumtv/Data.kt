/*
 * Holds the app version, which the cloud client sends with each request and compares against
 * offered updates, plus helpers that clean display names and format times with the French locale.
 */
package eu.lanranor.premiumtv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val APP_VERSION = "1.6.0"
val APP_VERSION_CODE = 9
val USER_AGENT = "PremiumTV/$APP_VERSION (Linux; Android)"

/**
 * Null or blank input gives "?". &amp; is decoded first, so "&amp;lt;" ends as "<".
 */
fun String?.cleanName(): String {
    var t = this?.trim() ?: ""
    if (t.isEmpty()) return "?"
    if ('&' !in t) return t          // rien à décoder : évite les Strings throwaway
    t = t.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&nbsp;", " ")
    return t
}

/**
 * Seconds are multiplied by 1000 because Date takes milliseconds. The device's default time zone
 * applies.
 */
fun formatDate(epochSeconds: Long): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(epochSeconds * 1000))

fun formatHour(epochSeconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(epochSeconds * 1000))

/** mm:ss ou h:mm:ss. */
fun formatDuration(ms: Long): String {
    // Negative values clamp to zero. For example, 3725000 ms gives 3725 s, so h=1, m=2 and sec=5,
    // which prints "1:02:05".
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.FRANCE, h, m, sec)
    else "%02d:%02d".format(Locale.FRANCE, m, sec)
}
