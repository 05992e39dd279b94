/*
 * One guide programme: a title with its start and end times.
 */
package eu.lanranor.premiumtv

data class EpgEntry(val title: String, val start: Long, val end: Long)
