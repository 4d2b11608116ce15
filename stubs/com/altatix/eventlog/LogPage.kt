// Stand-in for the maker's com.altatix.eventlog, which cannot be had here: written from Live Wire's calls.
package com.altatix.eventlog

/** One kept value and the cursor it was kept under. */
data class LogEntry<T>(val cursor: Long, val value: T)

/** Kept entries, oldest first. */
data class LogPage<T>(val entries: List<LogEntry<T>>)
