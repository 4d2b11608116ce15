// Stand-in for the maker's com.altatix.eventlog, which cannot be had here: written from Live Wire's calls.
package com.altatix.eventlog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile

/**
 * A bounded log. Each kept value gets the next cursor, never reused; the oldest entries go when a limit
 * would be passed. Followers get each append as it comes, until the log is closed.
 */
class EventLog<T>(private val limits: LogLimits) : AutoCloseable {

    private class Kept<T>(val entry: LogEntry<T>, val entries: Int, val bytes: Int)

    private class State<T>(val kept: List<Kept<T>>, val next: Long, val closed: Boolean)

    private val state = MutableStateFlow(State<T>(emptyList(), 1, false))

    /** Keeps [value], counted as [entries] entries and [bytes] bytes; null when the log is closed or it could never fit. */
    fun append(value: T, entries: Int, bytes: Int): LogEntry<T>? = synchronized(this) {
        val now = state.value
        if (now.closed || entries > limits.entries || bytes > limits.bytes) return null
        val entry = LogEntry(now.next, value)
        val kept = ArrayDeque(now.kept).apply { add(Kept(entry, entries, bytes)) }
        var count = kept.sumOf { it.entries }
        var size = kept.sumOf { it.bytes.toLong() }
        while (count > limits.entries || size > limits.bytes) {
            val oldest = kept.removeFirst()
            count -= oldest.entries
            size -= oldest.bytes
        }
        state.value = State(kept, now.next + 1, false)
        entry
    }

    /** Up to [max] kept entries from cursor [from] on. */
    fun read(from: Long, max: Int): LogPage<T> =
        LogPage(state.value.kept.asSequence().map { it.entry }.filter { it.cursor >= from }.take(max).toList())

    /** The kept entries after [after], then every later append, until the log is closed. */
    fun follow(after: Long): Flow<LogPage<T>> = flow {
        var last = after
        emitAll(
            state.transformWhile { now ->
                val fresh = now.kept.map { it.entry }.filter { it.cursor > last }
                if (fresh.isNotEmpty()) {
                    last = fresh.last().cursor
                    emit(LogPage(fresh))
                }
                !now.closed
            },
        )
    }

    /** Drops every entry; cursors go on from where they were. */
    fun clear() = synchronized(this) {
        state.value = State(emptyList(), state.value.next, state.value.closed)
    }

    /** Ends every follower; nothing more is kept. */
    override fun close() = synchronized(this) {
        state.value = State(state.value.kept, state.value.next, true)
    }
}
