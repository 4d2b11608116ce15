// Stand-in for the maker's com.altatix.eventlog, which cannot be had here: written from Live Wire's calls.
package com.altatix.eventlog

/** How much an [EventLog] keeps: at most [bytes] bytes and [entries] entries, as the appends count them. */
data class LogLimits(val bytes: Long, val entries: Int)
